/*
 * Runs the game's start with guest sign-in and no payment service. The listener set here gives the
 * game name as channel, and its Pay toasts the "unrealized" string and reports a failed payment.
 * Sign-in keeps a random UUID under "openid" in the "setting" preferences, so the same guest
 * returns on each launch until onSwitchUser drops it and signs in again. The listener is set and
 * X5 is prepared before super.onCreate runs.
 */
package com.veldetix.game.avg;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;

import com.veldetix.lib.GameActivity;
import com.veldetix.lib.GameListener;

import java.util.UUID;

public class MainActivity extends GameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mListener = new GameListener() {
            @Override
            public void Pay(Activity activity, String gid, String jsonJPayInfo) {
                // 没有支付服务: 支付的替身, 一律未支付
                showToastTips(getResources().getString(R.string.unrealized));
                // The empty order id and false reach the page as the charge-fail callback with ""
                // and this gid.
                onPayResult("", gid, false);
            }

            @Override
            public String channel() {
                return getResources().getString(R.string.game_name);
            }
        };
        initX5Environment();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    // 没有登录服务: 以游客登录
    @Override
    public void onAutoLoginAndLogin() {
        SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
        String openid = setting.getString("openid", null);
        // Only the first sign-in, or the first after onSwitchUser, has no stored id and makes one.
        if (openid == null) {
            openid = UUID.randomUUID().toString();
            // apply writes in the background, but later reads of the same preferences already see
            // the new value.
            setting.edit().putString("openid", openid).apply();
        }
        // The page goes into main_layout; the nickname is the fixed guest name, and only the
        // openid tells guests apart.
        onAuthSuccess("游客", openid, (ViewGroup) findViewById(R.id.main_layout));
    }

    @Override
    public void onSwitchUser() {
        // Removing the key first makes onAutoLoginAndLogin create and store a fresh UUID, so the
        // page reloads as a new guest.
        getSharedPreferences("setting", MODE_PRIVATE).edit().remove("openid").apply();
        onAutoLoginAndLogin();
    }
}
