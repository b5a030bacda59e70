package com.veldetix.lib.h5sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.veldetix.lib.GameServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class H5SdkTest {
    static final String URL = "http://127.0.0.1:8080/";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public GameServer game = new GameServer();
    H5Sdk sdk;
    WebView view;

    @Before
    public void setUp() throws Exception {
        sdk = H5Sdk.shared();
        // Pointing the cache at the temporary root lets tests plant files that the SDK then finds
        // under the same relative paths.
        sdk.setCacheEnabled(true);
        sdk.setCachePath(tmp.getRoot().getPath());
        Activity activity = Robolectric.setupActivity(Activity.class);
        sdk.init(activity);
        sdk.addLink(URL, "");
        FrameLayout layout = new FrameLayout(activity);
        sdk.show(layout, URL + "avg/app.html");
        // The shown view is child 0 of the layout, a wrapper whose getView() gives the Android
        // WebView that the Robolectric shadows work on.
        view = (WebView) ((com.tencent.smtt.sdk.WebView) layout.getChildAt(0)).getView();
    }

    String answer(String url) throws Exception {
        return GameServer.answer(view, url);
    }

    /**
     * Builds a zip holding one UTF-8 text entry. TemporaryFolder.newFile throws if the name
     * already exists, so each name may be used once per test.
     */
    File zip(String name, String entry, String text) throws Exception {
        File file = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void gmcallReachesListenersAndOtherUrlsLoad() {
        final List<String> calls = new ArrayList<>();
        sdk.addListener(new H5SdkListener() {
            @Override
            public void onHandler(String fnName, String[] args) {
                calls.add(fnName + ":" + String.join("|", args));
            }
        });
        assertTrue(GameServer.call(view, "gmcall://share?a%20b&ch&"));
        assertTrue(GameServer.call(view, "gmcall://dyjs"));
        // A normal URL returns false, leaving the load to the WebView.
        assertFalse(GameServer.call(view, URL + "avg/app.html"));
        // Page completion is reported to listeners as "pageFinished" with no arguments.
        shadowOf(view).getWebViewClient().onPageFinished(view, URL + "avg/app.html");
        assertEquals(List.of("share:a%20b|ch|", "dyjs:", "pageFinished:"), calls);
    }

    @Test
    public void linkAnswersFromCacheThenNewestZipThenDownload() throws Exception {
        new File(tmp.getRoot(), "avg_game").mkdirs();
        Files.write(new File(tmp.getRoot(), "avg_game/game.js").toPath(), "cached".getBytes());
        // The query string is dropped when matching a cached file.
        assertEquals("cached", answer(URL + "avg_game/game.js?v=2"));

        sdk.addCacheZip(zip("old.zip", "res/a.txt", "old").getPath());
        File newer = zip("new.zip", "res/a.txt", "new");
        sdk.addCacheZip(newer.getPath());
        // With both zips holding res/a.txt, the most recently added one answers.
        assertEquals("new", answer(URL + "res/a.txt"));
        // Neither added zip has shipped.txt, so the lookup falls back to the zip shipped with the
        // app.
        assertEquals("placeholder: shipped resource zip 1\n", answer(URL + "res/shipped.txt"));
        // The same path again replaces the zip it had
        Files.write(newer.toPath(), "not a zip".getBytes());
        sdk.addCacheZip(newer.getPath());
        // After the newer path is replaced by a file that is not a zip, its entry no longer
        // answers and the older zip serves the request again.
        assertEquals("old", answer(URL + "res/a.txt"));

        assertEquals(0, game.server.getRequestCount());
        // A link path found neither in the cache nor in a zip is downloaded and stored under its
        // path without the query.
        assertEquals("/* stand-in game server: placeholder role info */ window.roleInfo = {};\n",
                answer(URL + "veldetix/avg_roleanim/packed/roleInfo.js?1"));
        assertTrue(new File(tmp.getRoot(), "veldetix/avg_roleanim/packed/roleInfo.js").isFile());
        // The second query differs, but the path is already cached, so the request count stays at
        // 1.
        answer(URL + "veldetix/avg_roleanim/packed/roleInfo.js?2");
        assertEquals(1, game.server.getRequestCount());

        assertNull(answer(URL + "missing.js"));
        assertFalse(new File(tmp.getRoot(), "missing.js").exists());
        // Another host is not a registered link and is never intercepted.
        assertNull(answer("http://127.0.0.2/avg_game/game.js"));
    }

    @Test
    public void ignoredUrlIsLeftToTheWebView() throws Exception {
        sdk.addIgnore(URL + "avg_server");
        new File(tmp.getRoot(), "avg_server").mkdirs();
        Files.write(new File(tmp.getRoot(), "avg_server/rpc").toPath(), "cached".getBytes());
        // The ignore prefix takes precedence even though a cached file exists, and no request is
        // made.
        assertNull(answer(URL + "avg_server/rpc"));
        assertEquals(0, game.server.getRequestCount());
    }

    @Test
    public void cacheResourceHttpErrorWritesNothing() throws Exception {
        game.answers.put("/avg_game/game.js", new MockResponse().setResponseCode(500).setBody("error"));
        final List<String> result = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        sdk.cacheResource(URL + "avg_game/game.js?1", "avg_game/game.js", new H5Sdk.ICacheResult() {
            @Override
            public void OnSuccess(String cacheKey) {
                result.add("ok " + cacheKey);
                done.countDown();
            }

            @Override
            public void OnFailed(String url) {
                result.add("faild " + url);
                done.countDown();
            }
        });
        // Results come back on another thread, so the test waits up to ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertArrayEquals(new String[]{"faild " + URL + "avg_game/game.js?1"}, result.toArray());
        // A 500 response reports failure with the full URL and writes no file.
        assertFalse(new File(tmp.getRoot(), "avg_game/game.js").exists());
    }

    @Test
    public void cacheResultsReachTheCallerOneAtATime() throws Exception {
        // GameUpdate counts its files' results as they come
        final int[] count = {0};
        final CountDownLatch done = new CountDownLatch(3);
        H5Sdk.ICacheResult result = new H5Sdk.ICacheResult() {
            @Override
            public void OnSuccess(String cacheKey) {
                // The read, the sleep and the write form a non-atomic increment. If two results
                // overlapped, both would read the same n and the final count would fall below 3.
                int n = count[0];
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                count[0] = n + 1;
                done.countDown();
            }

            @Override
            public void OnFailed(String url) {
                // Failures still count down so the wait ends, but they leave the count short of 3.
                done.countDown();
            }
        };
        for (String key : new String[]{"avg_game/game.js", "avg_game/ext.ip.js", "avg_game/newgmx.js"}) {
            sdk.cacheResource(URL + key, key, result);
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(3, count[0]);
    }
}
