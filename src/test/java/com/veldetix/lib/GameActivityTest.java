package com.veldetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.veldetix.game.avg.MainActivity;
import com.veldetix.game.avg.R;
import com.veldetix.lib.h5sdk.H5Sdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameServer.PageScripts.class)
public class GameActivityTest {
    @Rule
    public GameServer game = new GameServer();
    /**
     * The shadow's static list collects the scripts of every WebView; the rule clears it before
     * each test.
     */
    List<String> scripts = GameServer.PageScripts.all;

    /** The app's start, keeping what reaches the hooks that it leaves empty. */
    public static class Recording extends MainActivity {
        final List<String> calls = new ArrayList<>();
        boolean keepGame = false;

        @Override
        public void onUserInfo(String s, String s1) {
            calls.add("user " + s + " " + s1);
        }

        @Override
        public void onGoodList(String s) {
            calls.add("goodlist " + s);
        }

        @Override
        public boolean onExitGame() {
            return keepGame;
        }
    }

    /**
     * Throws if no script has been evaluated yet.
     */
    String lastScript() {
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void noNetworkShowsItsDialogAndStartsNoUpdate() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A network that is present but DISCONNECTED makes getNetWorkState return -1, the same as
        // no network at all.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // setupActivity is used instead of launch, because the page never shows here and launch
        // would wait out its full timeout.
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.net_exp), shadowOf(dialog).getMessage());
        assertTrue(dialog.isShowing());
        // No request reached the server, which shows that no update was started.
        assertEquals(0, game.server.getRequestCount());
    }

    @Test
    public void signInOpensThePageOnceUntilPageFinished() throws Exception {
        MainActivity a = GameServer.launch(MainActivity.class);
        WebView page = GameServer.page(a);
        String openid = a.getSharedPreferences("setting", 0).getString("openid", null);
        String url = shadowOf(page).getLastLoadedUrl();
        // The nickname appears in its encoded form, and the openid is the one stored at sign-in.
        assertTrue(url, url.contains("/avg/app.html?nickname=%E6%B8%B8%E5%AE%A2&openid=" + openid + "&d="));
        // The first push log line shows the alias set to the guest's openid.
        assertEquals("setAlias 1: " + openid, ShadowLog.getLogsForTag("JPushInterface").get(0).msg);
        assertNotNull(a.findViewById(R.id.load_gif));

        Thread.sleep(2);
        // Signing in again before the page finishes must not reload it, so the last loaded URL
        // stays the same.
        a.onAutoLoginAndLogin();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // The loading image is removed only once pageFinished arrives.
        assertNull(a.findViewById(R.id.load_gif));
    }

    @Test
    public void signInNameReachesThePageWhole() {
        MainActivity a = GameServer.launch(MainActivity.class);
        // Taking the page out of the layout lets this sign-in show it again into main_layout.
        H5Sdk.shared().dismiss();
        // The space, & and # in the name test that it is escaped in the URL and comes back whole.
        a.onAuthSuccess("甲 A&B#1", "o1", (ViewGroup) a.findViewById(R.id.main_layout));
        Uri url = Uri.parse(shadowOf(GameServer.page(a)).getLastLoadedUrl());
        assertEquals("甲 A&B#1", url.getQueryParameter("nickname"));
        assertEquals("o1", url.getQueryParameter("openid"));
    }

    @Test
    public void dyjsHandsTheFlagsAndHooksToThePage() {
        // The static flag is set before launch; the rule clears it again after the test.
        GameActivity.picshared = true;
        WebView page = GameServer.page(GameServer.launch(MainActivity.class));
        // Dropping the scripts from launch makes index 0 the first script of dyjs.
        scripts.clear();
        assertTrue(GameServer.call(page, "gmcall://dyjs"));
        // dyjs sends four scripts in a fixed order: flags, the adapt hooks, picture sharing, then
        // the channel.
        assertEquals("window.__uswitch=false;window.__goodlist=false;window.__shared=true;"
                + "window.getServerList=function(){return \"\"}", scripts.get(0));
        assertTrue(scripts.get(1).contains("window.adapt.JoinQQGroup = function(idkey){ location.href = 'gmcall://JoinQQGroup?' + (idkey||''); };"));
        assertEquals("window.isSharePic = function(){return true;}", scripts.get(2));
        assertEquals("window.adapt.app_channel = \"avg\";", scripts.get(3));
    }

    @Test
    public void shareOffersTheTargetsThatExistAndSendsTheLink() throws Exception {
        MainActivity a = GameServer.launch(MainActivity.class);
        // Two text SEND targets are registered, but only one, the first, is offered in the popup.
        for (String name : new String[]{"com.tencent.mobileqq.activity.JumpActivity", "com.other.ShareActivity"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name.substring(0, name.lastIndexOf('.'));
            info.activityInfo.name = name;
            info.activityInfo.nonLocalizedLabel = name;
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        // The third argument carries 7|8 encoded, and it reaches the shared link as 7_8.
        GameServer.call(GameServer.page(a), "gmcall://share?a%20text&ch&7%7C8");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup targets = (ViewGroup) popup.getContentView();
        assertEquals(1, targets.getChildCount());
        ((ViewGroup) targets.getChildAt(0)).getChildAt(0).performClick();
        assertFalse(popup.isShowing());

        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", sent.getComponent().getClassName());
        assertEquals("AVG游戏\n http://games.example/avg_share/?c=avg&inviteCode=7_8", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The success script must not run at 999 ms and must run at exactly 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(scripts.contains("window._apk_share_suc && window._apk_share_suc();"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("window._apk_share_suc && window._apk_share_suc();", lastScript());

        // Once the "_ravg" version is set, getShareUrl builds the other link form.
        GameActivity.gameVersion.put("_ravg", 1);
        assertEquals("http://games.example/avg_share/share.html?c=avg&inviteCode=7_8", GameActivity.getShareUrl("7|8", "avg"));
    }

    @Test
    public void picturesReachThePageAsBase64() throws Exception {
        MainActivity a = GameServer.launch(MainActivity.class);
        WebView page = GameServer.page(a);
        // Argument 0 asks for the album and argument 1 for the camera, each with its own request
        // code.
        GameServer.call(page, "gmcall://pic?0");
        ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GameListener.RET_ALBUM, album.requestCode);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // A real PNG from the app's resources stands behind the picked content URI.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new FileInputStream("src/main/res/mipmap/share_qq.png"));
        shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(lastScript().startsWith("window.getLocalPictureCallback(true,\"data:image\\/jpg;base64,"));

        // The camera call is made with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GameServer.call(page, "gmcall://pic?1");
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GameListener.RET_CAMERA, camera.requestCode);
        // A cancelled camera gives the failure callback with an empty string.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.getLocalPictureCallback(false,\"\")", lastScript());
        Bitmap photo = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // The camera result carries its picture as the "data" bitmap extra.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(lastScript().startsWith("window.getLocalPictureCallback(true,\"data:image\\/jpg;base64,"));
    }

    @Test
    public void payIsUnpaidHereAndPaidResultsReachThePage() {
        MainActivity a = GameServer.launch(MainActivity.class);
        // The arguments are the gid g7 and an empty JSON object.
        GameServer.call(GameServer.page(a), "gmcall://pay?g7&{}");
        assertTrue(ShadowToast.showedToast("暂未开放"));
        // MainActivity's Pay leads to the charge-fail callback with an empty order id and the same
        // gid.
        assertEquals("window.game && game.scripts[\"al_scr_ChargeFailCallback\"] && "
                + "game.scripts[\"al_scr_ChargeFailCallback\"].call(game, null, null, \"\",\"g7\");", lastScript());
        a.onPayResult("o1", "g7", true);
        // A paid result calls the order-id callback at once, then sends the recharge message after
        // 2000 ms.
        assertTrue(lastScript().startsWith("window.game && game.scripts[\"al_scr_OrderIdCallback\"] && "
                + "game.scripts[\"al_scr_OrderIdCallback\"].call(game, null, null, \"o1\",\"g7\"); setTimeout("));
        assertTrue(lastScript().endsWith("game.scripts[\"al_scr_SendMsgRecharge\"].call(game, null, null, \"o1\",\"g7\"); }, 2000);"));
    }

    @Test
    public void switchSignsInANewGuest() {
        MainActivity a = GameServer.launch(MainActivity.class);
        SharedPreferences setting = a.getSharedPreferences("setting", 0);
        String before = setting.getString("openid", null);
        GameServer.call(GameServer.page(a), "gmcall://switch");
        String after = setting.getString("openid", null);
        // switch always gives a new openid, and the page stays shown, reloaded with it.
        assertNotEquals(before, after);
        assertTrue(H5Sdk.shared().isShow());
        assertTrue(shadowOf(GameServer.page(a)).getLastLoadedUrl().contains("&openid=" + after + "&"));
    }

    @Test
    public void cleanDeletesTheCache() {
        MainActivity a = GameServer.launch(MainActivity.class);
        GameServer.call(GameServer.page(a), "gmcall://clean");
        SharedPreferences setting = a.getSharedPreferences("setting", 0);
        // clean drops both version keys and the whole cache directory, so the next start downloads
        // again.
        assertFalse(setting.contains("gmx.version") || setting.contains("gmc.version"));
        assertFalse(new File(H5Sdk.shared().getCachePath()).exists());
        assertEquals("清除缓存成功，请重新打开游戏！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webviewAndJoinQQGroupOpenTheirUrls() {
        MainActivity a = GameServer.launch(MainActivity.class);
        WebView page = GameServer.page(a);
        // The argument split cuts this URL at its &, yet the whole URL, with its own ? and &, must
        // reach the browser intent.
        GameServer.call(page, "gmcall://webview?http://games.example/a?b=1&c=2");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://games.example/a?b=1&c=2", browser.getDataString());

        GameServer.call(page, "gmcall://JoinQQGroup?k1");
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("%26k%3Dk1"));
        // An empty argument falls back to a fixed key.
        GameServer.call(page, "gmcall://JoinQQGroup?");
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("%26k%3DgcBc8CETRNusK5QSRsBg8ZEKoTFdt8xY"));
    }

    @Test
    public void hooksReachTheirListenerAndActivity() {
        final Recording a = GameServer.launch(Recording.class);
        // The listener is replaced after launch, so the hooks reach this one and not
        // MainActivity's.
        a.mListener = new GameListener() {
            @Override
            public void Pay(Activity activity, String gid, String jsonJPayInfo) {
            }

            @Override
            public String channel() {
                return "avg";
            }

            @Override
            public void picShare(Activity activity, String base64Image) {
                a.calls.add("picshare " + base64Image);
            }

            @Override
            public void showRewardedAd(Activity activity, String code) {
                a.calls.add("rewarded " + code);
            }

            @Override
            public void showInsertAd(Activity activity, String code) {
                a.calls.add("insert " + code);
            }

            @Override
            public void showBannerAd(Activity activity, String code) {
                a.calls.add("banner " + code);
            }
        };
        for (String call : new String[]{"showAd?rewarded&1", "showAd?insert&2", "showAd?banner&3", "picshare?b64", "user?u1&n1", "goodlist?g1"}) {
            GameServer.call(GameServer.page(a), "gmcall://" + call);
        }
        // Each call reaches the right hook in the order the calls were made, with its arguments
        // split at &.
        assertEquals(List.of("rewarded 1", "insert 2", "banner 3", "picshare b64", "user u1 n1", "goodlist g1"), a.calls);
    }

    @Test
    public void backAsksBeforeExitUnlessTheGameKeepsIt() {
        Recording a = GameServer.launch(Recording.class);
        a.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出游戏吗？", shadowOf(dialog).getMessage());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The negative button dismisses the dialog only after the main looper runs.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        ShadowAlertDialog.reset();
        // When onExitGame returns true, back shows no dialog at all.
        a.keepGame = true;
        a.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void authTimeOutShowsAfterItsDelayUnlessClosed() {
        MainActivity a = GameServer.launch(MainActivity.class);
        // The dialog is created at once but shown only after 5000 ms on the looper's clock.
        a.showAuthTimeOut(5000, null);
        AlertDialog timeOut = ((GameActivity) a).mAuthDialog;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertFalse(timeOut.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(timeOut.isShowing());
        assertEquals("授权超时，请重新授权！", shadowOf(timeOut).getMessage());

        a.showAuthTimeOut(5000, null);
        // A second showAuthTimeOut hides the dialog already showing and puts a new one in
        // mAuthDialog.
        assertFalse(timeOut.isShowing());
        AlertDialog closed = ((GameActivity) a).mAuthDialog;
        a.closeAuthTimeOut();
        // After closeAuthTimeOut, the pending show never happens, even once the full delay has
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(closed.isShowing());

        ProgressDialog waiting = a.waitDialog(a, "请稍候");
        waiting.show();
        // closeWaiting dismisses a wait dialog created by waitDialog.
        a.closeWaiting();
        assertFalse(waiting.isShowing());
    }

    @Test
    public void pauseAndResumeReachTheWebView() {
        // The controller is kept so the test can pause the activity later; setup has already
        // resumed it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GameServer.await(() -> H5Sdk.shared().isShow());
        WebView page = GameServer.page(controller.get());
        assertTrue(shadowOf(page).wasOnResumeCalled());
        assertFalse(shadowOf(page).wasOnPauseCalled());
        controller.pause();
        assertTrue(shadowOf(page).wasOnPauseCalled());
    }

    @Test
    public void md5IsTheFullHexDigest() {
        // This digest begins with zero bytes, so the result must keep its leading zeros and all 32
        // hex digits.
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", GameListener.Md5("363"));
    }
}
