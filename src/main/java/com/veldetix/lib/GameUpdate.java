/*
 * Keeps the game's downloadable parts current against a remote version manifest. There are three
 * parts: a resource zip, the engine script newgmx.js and the game code files. init must run first,
 * because every step reads the stored activity. Each part sets its static flag on GameActivity and
 * calls checkReady. Failures show a toast and still set the flag, so startup is never blocked.
 * Versions are written to the "setting" preferences only after a download succeeds. OkHttp
 * callbacks run off the main thread, so UI work goes through runOnUiThread or the Handler.
 */
package com.veldetix.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.veldetix.game.avg.R;
import com.veldetix.lib.h5sdk.H5Sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUpdate {
    /**
     * Created lazily on the first getInstance call and shared from then on.
     */
    private static GameUpdate gInstance = null;
    OkHttpClient client;
    GameActivity activity;
    private static String SETTING = "setting";

    public static GameUpdate getInstance() {
        if (gInstance == null)
            gInstance = new GameUpdate();
        return gInstance;
    }

    private GameUpdate() {

    }

    /**
     * Must be called before checkGame or downloadResZip; returns this for chaining.
     */
    public GameUpdate init(GameActivity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Runs on the UI thread. OR-ing keeps any flag that is already true, and a true argument marks
     * that part ready even though it failed. For example, an engine failure passes (true, false,
     * false), so only newgmx changes.
     */
    private void checkGameFail(final String message, final boolean newgmx,final boolean gamecode,final boolean appzip) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showToastTips(message);
                GameActivity.newgmx = newgmx || GameActivity.newgmx;
                GameActivity.gamecode = gamecode || GameActivity.gamecode;
                GameActivity.appzip = appzip || GameActivity.appzip;
                activity.checkReady();
            }
        });
    }

    public void checkGame() {
        if (client == null) {
            client = new OkHttpClient();
        }

        // If an engine version is recorded but the cached newgmx.js is gone, both gmx and gmc
        // versions are forgotten so the checks below download both again.
        if( activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt("gmx.version", 0) != 0 )
        {
            if(!new File(String.format("%s/avg_game/newgmx.js", H5Sdk.shared().getCachePath())).exists())
            {
                activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).
                        edit().remove("gmx.version")
                        .remove("gmc.version")
                        .apply();
                activity.showToastTips("游戏资源被清理，重新更新中...");
            }
        }


        String gameUrl = getMetaData(R.string.game_url);
        String gameName = getMetaData(R.string.game_name);
        // The millisecond timestamp makes every request URL unique, so no cached copy of the
        // manifest is returned.
        Request request = new Request.Builder().url(String.format("%s/%s/gameVersion.js?%d", gameUrl, gameName, new Date().getTime())).build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                checkGameFail("检测游戏更新失败!",true,true,true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Any missing or malformed manifest key throws JSONException, which the catch
                    // below turns into all three parts being marked ready.
                    JSONObject json = new JSONObject(response.body().string());

                    GameActivity.gameVersion = json;

                    final int gmxVersion = json.getInt("newgmx");
                    final int gmcVersion = json.getInt("gamecode");
                    final double zipVersion = json.getDouble("zip");

                    String gameUrl = getMetaData(R.string.game_url);

                    // The stored zip version defaults to 1f, so a manifest zip of 1.0 with nothing
                    // stored skips the download. When isAppzip() is false, the download is skipped
                    // too.
                    if (activity.isAppzip() && (float) zipVersion != activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getFloat("zip.version", 1f)) {

                        // String.valueOf on the double gives names like res.2.0.zip. The file is
                        // saved in the cache dir as res.zip, replacing any earlier one.
                        downloadResZip(String.format("%s/avg_game/appzip/res.%s.zip", gameUrl, String.valueOf(zipVersion)), activity.getCacheDir().getPath(), new IDownloadListener() {
                            @Override
                            public void onDownloadSuccess(String filePath) {
                                Log.i("TAG", "onDownloadSuccess:");
                                // handler is created asynchronously on the UI thread and is null
                                // once closed, so every message is guarded; message 0 closes the
                                // dialog.
                                if (handler != null)
                                    handler.obtainMessage(0).sendToTarget();
                                activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).
                                        edit().putFloat("zip.version", (float) zipVersion)
                                        .apply();

                                H5Sdk.shared().addCacheZip(filePath);
                                GameActivity.appzip = true;
                                activity.checkReady();
                            }

                            @Override
                            public void onDownloading(int progress) {
                                if (handler != null)
                                    handler.obtainMessage(1, progress).sendToTarget();
                            }

                            @Override
                            public void onDownloadFailed() { // 下载失败
                                Log.i("TAG", "onDownloadFailed");
                                if (handler != null)
                                    handler.obtainMessage(0).sendToTarget();
                                checkGameFail("下载资源包异常！!",false,false,true);
                            }
                        });
                    } else {
                        GameActivity.appzip = true;
                        activity.checkReady();
                    }

                    // A changed engine version caches newgmx.js under the same key whose presence
                    // is checked at startup.
                    if (gmxVersion != activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt("gmx.version", 0)) {
                        H5Sdk.shared().cacheResource(String.format("%s/avg_game/newgmx.js?%d",gameUrl, new Date().getTime()), "avg_game/newgmx.js", new H5Sdk.ICacheResult() {
                            @Override
                            public void OnFailed(String url) {
                                checkGameFail("更新引擎出现异常!",true,false,false);
                            }
                            @Override
                            public void OnSuccess(String cacheKey) {
                                activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).
                                        edit().putInt("gmx.version", gmxVersion)
                                        .apply();
                                GameActivity.newgmx = true;
                                activity.checkReady();
                            }
                        });
                    }else {
                        // checkReady is not called here; the code-file step below ends in a
                        // checkReady call on every path, and that call sees this flag.
                        GameActivity.newgmx = true;
                    }


                    if (gmcVersion != activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt("gmc.version", 0)) {
                        final JSONArray files = json.getJSONArray("files");
                        H5Sdk.ICacheResult result = new H5Sdk.ICacheResult() {
                            // Counts successes until files.length() + 1 have arrived, the +1 being
                            // roleInfo.js. For example, 3 files need 4 successes. Any single
                            // failure marks gamecode ready through checkGameFail.
                            int num = 0;
                            @Override
                            public void OnSuccess(String cacheKey) {
                                ++num;
                                if(num == files.length() + 1)
                                {
                                    activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).
                                            edit().putInt("gmc.version", gmcVersion)
                                            .apply();

                                    GameActivity.gamecode = true;
                                    activity.checkReady();
                                }
                            }

                            @Override
                            public void OnFailed(String url) {
                                checkGameFail("更新代码出现异常!",false,true,false);
                            }
                        };

                        // Every name is checked before anything is fetched, and the first one that
                        // resolves outside avg_game, such as "../x.js", fails the whole step with
                        // no download.
                        String outsideName = null;
                        for (int i = 0; i < files.length(); i++) {
                            if (!isInsideGameCache(files.getString(i))) {
                                outsideName = files.getString(i);
                                break;
                            }
                        }
                        if (outsideName != null) {
                            result.OnFailed(outsideName);
                        } else {
                            for (int i = 0; i < files.length(); i++) {
                                String val = files.getString(i);
                                // Names ending in ext.js are fetched from their .ip.js variant but
                                // stored under the original name, so "a/ext.js" is fetched as
                                // "a/ext.ip.js".
                                if( val.endsWith("ext.js"))
                                {
                                    H5Sdk.shared().cacheResource(String.format("%s/avg_game/%s?%s", gameUrl,val.replace(".js", ".ip.js"), new Date().getTime()), String.format("avg_game/%s", files.getString(i)), result);
                                }else{
                                    H5Sdk.shared().cacheResource(String.format("%s/avg_game/%s?%s", gameUrl,val,  new Date().getTime()), String.format("avg_game/%s", files.getString(i)), result);
                                }
                            }
                            H5Sdk.shared().cacheResource(String.format("%s/veldetix/avg_roleanim/packed/roleInfo.js?%s", gameUrl, new Date().getTime()), "veldetix/avg_roleanim/packed/roleInfo.js", result);
                        }
                    } else {
                        GameActivity.gamecode = true;
                        activity.checkReady();
                    }
                } catch (JSONException e) {
                    checkGameFail("检测游戏更新失败!",true,true,true);
                }
            }
        });
    }


    /**
     * Both fields are created on the UI thread by downloadResZip and reset to null when message 0
     * is handled.
     */
    private Handler handler;
    private ProgressDialog progressDialog;

    /**
     * Builds the progress dialog once, then streams the response body into savePath/res.zip and
     * reports a percentage after each 2 KB read.
     */
    public void downloadResZip(final String url, final String savePath, final IDownloadListener listener) {
        if (progressDialog == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 构造软件下载对话框
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 设置水平进度条
                    progressDialog.setMessage("下载游戏资源:");
                    progressDialog.setCancelable(false);// 设置不可取消
                    progressDialog.setMax(100);

                    // A what of 1 updates the progress and shows the dialog on first use. A what
                    // of 0 dismisses it and clears both fields, so the next download builds new
                    // ones.
                    handler = new Handler() {
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 1:
                                    progressDialog.setProgress((int) msg.obj);
                                    if (!progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                    break;
                                case 0:
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                    handler = null;
                                    break;
                            }
                        }
                    };
                }
            });
        }


        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onDownloadFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream inputStream = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fileOutputStream = null;

                try {
                    inputStream = response.body().byteStream();
                    // A non-2xx status is turned into an IOException, so it reaches
                    // onDownloadFailed through the catch below.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    long total = response.body().contentLength();
                    File file = new File(savePath, "res.zip");
                    fileOutputStream = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = inputStream.read(buf)) != -1) {
                        fileOutputStream.write(buf, 0, len);
                        sum += len;
                        // Computed in float, so 512 of 2048 bytes gives 25.
                        int progress = (int) (sum * 1.0f / total * 100);
                        listener.onDownloading(progress); // 下载中
                    }
                    fileOutputStream.flush();
                    listener.onDownloadSuccess(file.getPath()); // 下载完成
                } catch (Exception e) {
                    listener.onDownloadFailed();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }


    /**
     * Canonical paths resolve ".." and symlinks. Adding the separator stops a sibling such as
     * "avg_game2/x" from matching and rejects the base directory itself. An IOException counts as
     * outside.
     */
    private static boolean isInsideGameCache(String name) {
        try {
            File base = new File(String.valueOf(H5Sdk.shared().getCachePath()), "avg_game").getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the text after the last slash, or the whole string when there is no slash.
     */
    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Returns the empty string until init has supplied an activity.
     */
    public String getMetaData(int id) {
        if (activity != null)
            return activity.getResources().getString(id);
        return "";
    }
}
