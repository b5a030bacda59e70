/*
 * Runs a full-screen Android game that hosts an HTML5 page through the H5Sdk singleton and
 * connects page calls to native code. onCreate checks the network, configures H5Sdk caching and
 * ignore rules, starts the GameUpdate check, and registers one listener that dispatches page calls
 * by name to mListener or to subclass hooks. Once checkReady sees all three static flags set, the
 * subclass logs in; onAuthSuccess then opens the game URL in the given layout. The on*Result
 * methods return native results to the page by evaluating JavaScript. mLoadView is the one loading
 * overlay that showGifLoad, hideGifLoad, onAuthSuccess and the pageFinished call all add or
 * remove.
 */
package com.veldetix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.veldetix.game.avg.R;
import com.veldetix.lib.h5sdk.H5Sdk;
import com.veldetix.lib.h5sdk.H5SdkListener;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Subclasses supply login and user switching, and set mListener before the page calls share, pay,
 * ad or channel functions.
 */
public abstract class GameActivity extends Activity {
    public static String LOG_TAG = "TAG";
    /**
     * These five flags and sList are written into the page's window object when it calls dyjs.
     */
    protected static boolean uSwitch = false;
    protected static boolean goodlist = false;
    protected static boolean shared = true;
    protected static boolean sJoinQQGroup = true;
    protected static boolean picshared = false;
    protected static String sList = "";
    /**
     * These three are volatile and checked together in checkReady, so a write from another thread
     * is visible there.
     */
    protected static volatile boolean newgmx = false;
    protected static volatile boolean gamecode = false;
    protected static volatile boolean appzip = false;

    /**
     * Holds version data; getShareUrl looks in it for a per-channel review key.
     */
    protected static JSONObject gameVersion = null;
    /**
     * Set in onCreate so the static getShareUrl can reach the live activity's listener.
     */
    protected static GameActivity activity = null;
    protected GameListener mListener = null;
    ProgressDialog mDialog;
    AlertDialog mAuthDialog;
    /**
     * The current loading overlay, or null once it has been removed.
     */
    View mLoadView;

    public abstract void onAutoLoginAndLogin();
    public abstract void onSwitchUser();

    protected void checkReady(){
        // If the app is not configured as zip, the flag becomes true at once; otherwise it keeps
        // whatever value it already had.
        appzip = !isAppzip() || appzip;

        // Login starts only when all three flags are true, and it runs on the UI thread because
        // this may be called from a worker thread.
        if(newgmx && gamecode && appzip){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToastTips(getResources().getString(R.string.check_version_end));
                    onAutoLoginAndLogin();
                }
            });
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each layout set through this method gets the loading GIF overlay on top of it.
        super.setContentView(layoutResID);
        showGifLoad();
    }

    public void onUserInfo(String s,String s1){//用户信息
    }

    public void onGoodList(String s){
    }

    /**
     * Returning true means the subclass handled the back press, and the exit dialog is skipped.
     */
    public boolean onExitGame(){//退出游戏
        //return false 正常退出
        return false;
    }

    public void initX5Environment() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Builds the settings map and applies it before initX5Environment is called.
        params.put("use_private_classloader", true);// 使用私有类加载器
        QbSdk.initTbsSettings(params);

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                Log.i(LOG_TAG, "onViewInitFinished: " + isX5Core);
                if (!isX5Core) {
                    // Warns the user when the X5 core is not used.
                    showToastTips("加载x5内核失败!");
                }
            }

            @Override
            public void onCoreInitFinished() {
                Log.i(LOG_TAG, "onCoreInitFinished: ");
            }
        };
        QbSdk.initX5Environment(this, cb);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so both window tweaks come
        // before setContentView.
        super.onCreate(savedInstanceState);

        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 隐藏状态栏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        activity = this;
        // Without a network, none of the setup below runs and the dialog offers only an exit.
        if(checkNetWorkState()) {
            showToastTips(getResources().getString(R.string.check_version));
            //设置缓存
            H5Sdk.shared().setCacheEnabled(true);
            // Uses the external cache directory when it exists and falls back to the internal one.
            if(getExternalCacheDir()!=null) {
                H5Sdk.shared().setCachePath(getExternalCacheDir().getPath());
            }else {
                H5Sdk.shared().setCachePath(getCacheDir().getPath());
            }

            GameUpdate.getInstance().init(this).checkGame();

            //WebView
            H5Sdk.shared().init(this);
            H5Sdk.shared().setBackgroundColor(Color.WHITE);
            H5Sdk.shared().addListener(new H5SdkListener() {
                @Override
                public void onHandler(String fnName, String args[]) {
                    if (fnName.equals("share")) {
                        // Needs at least three arguments; each is URL-decoded and passed in the
                        // order 0, 2, 1.
                        if (args.length >= 3) {
                            try {
                                mListener.Share(GameActivity.this, URLDecoder.decode(args[0], "UTF-8"), URLDecoder.decode(args[2], "UTF-8"), URLDecoder.decode(args[1], "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (fnName.equals("picshare")) {
                        mListener.picShare(GameActivity.this, args[0]);
                    } else if (fnName.equals("switch")) {
                        H5Sdk.shared().dismiss();
                        onSwitchUser();
                    } else if (fnName.equals("pay")) {
                        mListener.Pay(GameActivity.this, args[0], args[1]);
                    } else if (fnName.equals("pic")) {
                        if (args[0].equals("0"))
                            GameListener.GetAlbumPicture(GameActivity.this);
                        else
                            GameListener.GetCameraPicture(GameActivity.this);
                    } else if (fnName.equals("pageFinished")) {
                        // Removes the loading overlay when the page reports that it has finished
                        // loading.
                        if(mLoadView!=null && mLoadView.getParent()!=null){
                            ((ViewGroup) mLoadView.getParent()).removeView(mLoadView);
                        }
                        mLoadView = null;
                    } else if (fnName.equals("dyjs")) {
                        // Exposes the static flags and the server list to the page, for example
                        // window.__uswitch=false, and getServerList returns sList.
                        H5Sdk.shared().evalJs(String.format("window.__uswitch=%s;" +
                                "window.__goodlist=%s;" +
                                "window.__shared=%s;" +
                                "window.getServerList=function(){return \"%s\"}"
                                , uSwitch, goodlist, shared, sList));

                        if (sJoinQQGroup) {
                            H5Sdk.shared().evalJs("window.adapt.isCanJoinQQGroup = true;" +
                                    "window.adapt.JoinQQGroup = function(idkey){ location.href = 'gmcall://JoinQQGroup?' + (idkey||''); };");
                        }

                        if (picshared) {
                            H5Sdk.shared().evalJs("window.isSharePic = function(){return true;}");
                        }

                        H5Sdk.shared().evalJs(String.format("window.adapt.app_channel = \"%s\";", mListener.channel()));
                    } else if (fnName.equals("user")) {
                        onUserInfo(args[0], args[1]);
                    } else if (fnName.equals("JoinQQGroup")){
                        mListener.JoinQQGroup(GameActivity.this,args[0]);
                    }else if(fnName.equals("clean")){
                        // Forgets the stored gmx and gmc version keys and deletes the whole cache
                        // directory; the toast tells the user to reopen the game.
                        getSharedPreferences("setting", MODE_PRIVATE).edit().remove("gmx.version").remove("gmc.version").apply();
                        H5Sdk.RecursionDeleteFile(new File(H5Sdk.shared().getCachePath()));
                        showToastTips("清除缓存成功，请重新打开游戏！");
                    } else if(fnName.equals("goodlist")){
                        onGoodList(args[0]);
                    } else if (fnName.equals("webview")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector leaves the system to choose the
                        // browser for the VIEW intent.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        // Joins all arguments back into one URL with '&', so ["u?a=1","b=2"]
                        // becomes "u?a=1&b=2".
                        Uri content_url = Uri.parse(TextUtils.join("&",args));
                        intent.setData(content_url);
                        startActivity(intent);
                    } else if (fnName.equals("showAd")) {
                        String adtype = args[0];
                        String adIndex = args[1];
                        // Ad types other than rewarded, insert and banner are ignored.
                        switch (adtype) {
                            case "rewarded":
                                mListener.showRewardedAd(GameActivity.this,adIndex);
                                break;
                            case "insert":
                                mListener.showInsertAd(GameActivity.this,adIndex);
                                break;
                            case "banner":
                                mListener.showBannerAd(GameActivity.this,adIndex);
                                break;
                        }

                    }
                }
            });
            String game_url = GameUpdate.getInstance().getMetaData(R.string.game_url);
            //忽略不需要下载的文件
            for (String l : new String[]{"games_game_rpc", "avg_server", "js/statistics.js", "avg_activity"}) {
                H5Sdk.shared().addIgnore(String.format("%s%s", game_url, l));
            }

            //拦截特定链接
            H5Sdk.shared().addLink(game_url,"");

            Log.i(LOG_TAG, "isAppZip:" + isAppzip());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Decodes the chosen image from its content URI into a bitmap and sends it as Base64;
            // the return skips the failure callback below.
            case GameListener.RET_ALBUM:
                if(data!=null) {
                    ContentResolver resolver = getContentResolver();
                    try (InputStream in = resolver.openInputStream(data.getData())) {
                        onPictureResult(true, GameListener.BitmapToBase64(BitmapFactory.decodeStream(in)));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                onPictureResult(false,"");
                break;
            case GameListener.RET_CAMERA:
                // The camera result carries a bitmap under the "data" extra; if the bundle is
                // missing, failure is reported instead.
                if(resultCode != RESULT_CANCELED){
                    Bundle bundle = data.getExtras();
                    if(bundle!=null){
                        Bitmap bit = (Bitmap)bundle.get("data");
                        onPictureResult(true,GameListener.BitmapToBase64(bit));
                        return;
                    }
                }
                onPictureResult(false,"");
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The default onExitGame returns false, so a confirm dialog appears; Yes dismisses the web
        // view and then ends the process.
        if(!onExitGame()){
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.exit_game)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            H5Sdk.shared().dismiss();
                            System.exit(0);
                        }
                    }).setNegativeButton(R.string.no, null).show();
        }
    }

    public void showToastTips(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    public void onAuthSuccess(String nickname, String openid, ViewGroup layout) {
        // Runs only while the web view is not already showing, so a second auth success does not
        // load the game twice.
        if (!H5Sdk.shared().isShow()) {
            hideGifLoad();
            closeAuthTimeOut();

            //推送别名
            JPushInterface.setAlias(this, 1, openid);

            String game_url = GameUpdate.getInstance().getMetaData(R.string.game_url);
            String game_name = GameUpdate.getInstance().getMetaData(R.string.game_name);
            // The d parameter is the current time in milliseconds, which makes each launch URL
            // distinct; nickname and openid are URI-encoded.
            H5Sdk.shared().show(layout,
                    String.format("%s%s/app.html?nickname=%s&openid=%s&d=%d", game_url, game_name, Uri.encode(nickname), Uri.encode(openid), new Date().getTime()));
            //添加启动动图
            mLoadView = LayoutInflater.from(this).inflate(R.layout.load_layout, null);
            GifImageView gif = mLoadView.findViewById(R.id.load_gif);
            // The load_* ids are consecutive, so a time remainder of 0, 1 or 2 picks load_1,
            // load_2 or load_3, e.g. remainder 2 gives load_1 + 2 = load_3.
            long src = new Date().getTime() % 3 + R.mipmap.load_1;
            gif.setImageResource((int) src);
            getWindow().addContentView(mLoadView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Dismisses any waiting dialog left open during the auth flow.
            closeWaiting();
        }
    }

    public void onPictureResult(boolean isSuccess, String imgdata) {
        if (isSuccess) {
            // JSONObject.quote turns the Base64 data into an escaped JavaScript string literal.
            H5Sdk.shared().evalJs(String.format("window.getLocalPictureCallback(true,%s)", JSONObject.quote(imgdata)));
        } else {
            H5Sdk.shared().evalJs(String.format("window.getLocalPictureCallback(false,\"%s\")", ""));
        }
    }

    public void onShareResult(boolean isSuccess) {
        if (isSuccess) {
            H5Sdk.shared().evalJs("window._apk_share_suc && window._apk_share_suc();");
        } else {
            H5Sdk.shared().evalJs("window._apk_share_faild && window._apk_share_faild();");
        }
    }

    //订单号、商品id、是否成功
    public void onPayResult(String orderid, String id, boolean isSuccess) {
        if (isSuccess) {
            // Runs the order-id script at once and the recharge-message script 2000 ms later; each
            // call is guarded, so a missing script does nothing.
            H5Sdk.shared().evalJs(
                    String.format(
                            "window.game && game.scripts[\"al_scr_OrderIdCallback\"] && game.scripts[\"al_scr_OrderIdCallback\"].call(game, null, null, %s,%s); " +
                                    "setTimeout(function () { window.game && game.scripts[\"al_scr_SendMsgRecharge\"] && game.scripts[\"al_scr_SendMsgRecharge\"].call(game, null, null, %s,%s); }, 2000);",
                            JSONObject.quote(orderid), JSONObject.quote(id), JSONObject.quote(orderid), JSONObject.quote(id)));
        } else {
            H5Sdk.shared().evalJs(
                    String.format(
                            "window.game && game.scripts[\"al_scr_ChargeFailCallback\"] && game.scripts[\"al_scr_ChargeFailCallback\"].call(game, null, null, %s,%s);",
                            JSONObject.quote(orderid), JSONObject.quote(id)));
        }
    }

    public ProgressDialog waitDialog(Activity context, String msg) {
        // Only one progress dialog is kept; the old one is dismissed first.
        closeWaiting();
        mDialog = new ProgressDialog(context);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(msg);
        mDialog.setIndeterminate(false);
        mDialog.setCancelable(false);
        // The dialog is returned unshown, so the caller must call show().
        return mDialog;
    }

    public void closeWaiting() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void showGifLoad(){
            mLoadView = LayoutInflater.from(this).inflate(R.layout.load_layout, null);
            GifImageView gif = mLoadView.findViewById(R.id.load_gif);
            // Picks gif_1, gif_2 or gif_3 from the time modulo 3, shown at 70% scale over the
            // whole window.
            long src = new Date().getTime() % 3 + R.mipmap.gif_1;
            gif.setScaleX(0.7f);
            gif.setScaleY(0.7f);
            gif.setImageResource((int) src);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().addContentView(mLoadView, lp);
    }

    public void hideGifLoad(){
        // Removes the overlay from its parent and clears the field, so a second call does nothing.
        if(mLoadView!=null) {
            ((ViewGroup) mLoadView.getParent()).removeView(mLoadView);
            mLoadView = null;
        }
    }

    public boolean checkNetWorkState(){
        boolean flag = false;
        // A state of -1 means there is no connection; any other value counts as online.
        int netWorkState = NetBroadcastReceiver.getNetWorkState(this);
        // -1 表示无网络
        if (netWorkState == -1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.net_exp)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    }).create().show();
        } else {
            flag = true;
        }
        return flag;
    }

    @Override
    protected void onPause() {
        // Passes lifecycle events to H5Sdk so the page pauses and resumes with the activity.
        H5Sdk.shared().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        H5Sdk.shared().onResume();
        super.onResume();
    }

    public void showAuthTimeOut(long lightTime,DialogInterface.OnClickListener click) {
        // Any pending timeout dialog is cancelled, so only the latest one can appear.
        closeAuthTimeOut();
        mAuthDialog = new AlertDialog.Builder(this)
                .setMessage("授权超时，请重新授权！")
                .setPositiveButton("确定", click)
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Process.killProcess(Process.myPid());
                    }
                })
                .create();
        // The dialog shows only after lightTime ms, and only if closeAuthTimeOut has not cleared
        // mAuthDialog before then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mAuthDialog!=null) {
                    mAuthDialog.show();
                }
            }
        }, lightTime);
    }

    public void closeAuthTimeOut() {
        if (mAuthDialog != null) {
            mAuthDialog.dismiss();
            mAuthDialog = null;
        }
    }

    public static String getShareUrl(String state,String channel){
        // Review mode needs the activity, its listener and gameVersion to exist, and a key of "_r"
        // plus the channel, e.g. channel "abc" needs key "_rabc".
        boolean isReviewMode = activity!=null && activity.mListener!=null && gameVersion!=null
                && gameVersion.has(String.format("_r%s",activity.mListener.channel()));
        Log.i(LOG_TAG,"isReviewMode:"+isReviewMode);
        // In review mode the path ends in share.html, otherwise it is empty; '|' in state becomes
        // '_', so "a|b" gives "a_b".
        return String.format("http://games.example/avg_share/%s?c=%s&inviteCode=%s",
                isReviewMode?"share.html":"", channel, state.replace("|","_"));
    }

    public boolean isAppzip(){
        boolean isZip = false;
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            // Reads the app's "appzip" meta-data entry; only the exact string "true" counts as zip
            // mode.
            String v = appInfo.metaData.get("appzip").toString();
            isZip = "true".equals(v);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isZip;
    }
}
