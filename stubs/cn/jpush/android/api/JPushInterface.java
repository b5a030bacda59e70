package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush push service, whose Android SDK is not served here: it logs the alias
 * that the app hands on and talks to no server.
 */
public class JPushInterface {

    public static void setAlias(Context context, int sequence, String alias) {
        Log.i("JPushInterface", "setAlias " + sequence + ": " + alias);
    }
}
