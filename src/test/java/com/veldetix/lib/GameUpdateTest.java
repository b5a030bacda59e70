/*
 * Checks the game update flow as seen from a launched MainActivity, with the `game` rule answering
 * its HTTP requests. Each test first changes how certain paths are answered, then launches. It
 * then asserts on the request count, the toasts shown, the files under the H5Sdk cache path and
 * the "zip.version" float in the "setting" preferences. `GameServer.freshProcess()` between
 * launches lets one test cover a second start that reuses what the first start stored.
 */
package com.veldetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.veldetix.game.avg.MainActivity;
import com.veldetix.lib.h5sdk.H5Sdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class GameUpdateTest {
    /**
     * Key in `game.answers` that overrides the response to the version file request.
     */
    static final String VERSION = "/avg/gameVersion.js";
    @Rule
    public GameServer game = new GameServer();

    @Test
    public void storedVersionsFetchNothingUnlessTheEngineWasDeleted() throws Exception {
        GameServer.launch(MainActivity.class);
        // A first start with an empty cache makes six requests; the second start adds only one, so
        // stored versions cause no further downloads.
        assertEquals(6, game.server.getRequestCount());
        GameServer.freshProcess();
        GameServer.launch(MainActivity.class);
        assertEquals(7, game.server.getRequestCount());

        File engine = new File(H5Sdk.shared().getCachePath(), "avg_game/newgmx.js");
        // Removing one stored file must make the next start notice it, show its toast and fetch
        // the file again.
        assertTrue(engine.delete());
        GameServer.freshProcess();
        GameServer.launch(MainActivity.class);
        assertTrue(ShadowToast.showedToast("游戏资源被清理，重新更新中..."));
        assertTrue(engine.isFile());
    }

    @Test
    public void versionFileErrorsShowTheirToast() throws Exception {
        // An HTML body where the version data is expected must fail the check, yet the SDK view is
        // still shown and nothing beyond that one request is fetched.
        game.answers.put(VERSION, new MockResponse().setBody("<html>not found</html>"));
        GameServer.launch(MainActivity.class);
        assertTrue(ShadowToast.showedToast("检测游戏更新失败!"));
        assertTrue(H5Sdk.shared().isShow());
        assertEquals(1, game.server.getRequestCount());

        GameServer.freshProcess();
        ShadowToast.reset();
        // With the server down the request fails at connection level instead of parsing, and the
        // same toast must appear.
        game.server.shutdown();
        GameServer.launch(MainActivity.class);
        assertTrue(ShadowToast.showedToast("检测游戏更新失败!"));
        assertTrue(H5Sdk.shared().isShow());
    }

    @Test
    public void codeFileOutsideTheGameFolderIsRefused() throws Exception {
        // The file list names "../x.js", which resolves one level above the game folder; it must
        // not be written at the cache root.
        game.answers.put(VERSION, new MockResponse().setBody("{\"newgmx\":1,\"gamecode\":1,\"zip\":1,\"files\":[\"../x.js\"]}"));
        GameServer.launch(MainActivity.class);
        assertTrue(ShadowToast.showedToast("更新代码出现异常!"));
        assertFalse(new File(H5Sdk.shared().getCachePath(), "x.js").exists());
        // The version file plus one more request, with no further fetching after the refusal.
        assertEquals(2, game.server.getRequestCount());
    }

    @Test
    public void resourceZipErrorStatusIsAFailedDownload() {
        game.answers.put("/avg_game/appzip/res.2.0.zip", new MockResponse().setResponseCode(404).setBody("not found"));
        MainActivity activity = GameServer.launch(MainActivity.class);
        assertTrue(ShadowToast.showedToast("下载资源包异常！!"));
        // The version stays at the default 0, so a failed download is never recorded as installed.
        assertEquals(0f, activity.getSharedPreferences("setting", 0).getFloat("zip.version", 0), 0);
    }

    @Test
    public void newerResourceZipIsDownloadedAndAnswersThePage() throws Exception {
        // The zip is sent once the main thread has run what was posted before it, the dialog's making
        game.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().contains("/appzip/")) {
                    // The server thread blocks until the posted runnable has run on the main
                    // looper.
                    CountDownLatch posted = new CountDownLatch(1);
                    new Handler(Looper.getMainLooper()).post(posted::countDown);
                    posted.await();
                }
                // Every other request gets the rule's usual answers.
                return game.answer(request);
            }
        });
        MainActivity activity = GameServer.launch(MainActivity.class);
        // The first dialog shown is the download progress; by the time launch returns it must
        // already be dismissed.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        // The version from the zip name res.2.0.zip is stored as 2.
        assertEquals(2f, activity.getSharedPreferences("setting", 0).getFloat("zip.version", 0), 0);

        WebView page = GameServer.page(activity);
        // update.txt comes from the newly downloaded zip, while shipped.txt still answers from the
        // zip shipped with the app, so both sources serve the page.
        assertEquals("placeholder: resource zip 2.0\n", GameServer.answer(page, "http://127.0.0.1:8080/res/update.txt"));
        assertEquals("placeholder: shipped resource zip 1\n", GameServer.answer(page, "http://127.0.0.1:8080/res/shipped.txt"));
    }
}
