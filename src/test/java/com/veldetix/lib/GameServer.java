package com.veldetix.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.veldetix.game.avg.R;
import com.veldetix.lib.h5sdk.H5Sdk;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

/**
 * A test's rule: serves stubs/game-server on 127.0.0.1:8080, where game_url points, and a test
 * may answer a path otherwise. It also gives the app a fresh process: Robolectric keeps statics.
 */
public class GameServer extends ExternalResource {
    public final MockWebServer server = new MockWebServer();
    public final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

    @Override
    protected void before() throws Exception {
        freshProcess();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 8080);
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{GameUpdate.class, H5Sdk.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        GameActivity.newgmx = GameActivity.gamecode = GameActivity.appzip = false;
        GameActivity.gameVersion = null;
        GameActivity.activity = null;
        GameActivity.picshared = false;
        PageScripts.all.clear();
    }

    MockResponse answer(RecordedRequest request) {
        // As a web server does, repeated slashes fold; the query is not part of the file
        String path = request.getPath().replaceAll("/+", "/").replaceAll("\\?.*", "");
        MockResponse answer = answers.get(path);
        if (answer != null) {
            return answer;
        }
        File file = new File("stubs/game-server" + path);
        try {
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(404);
        }
    }

    /** Starts the activity as the launcher does and waits until the game page shows. */
    public static <T extends Activity> T launch(Class<T> activity) {
        T a = Robolectric.buildActivity(activity).setup().get();
        await(() -> H5Sdk.shared().isShow());
        return a;
    }

    /** Runs the main looper until done holds, for 10 s at most. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end && sleep());
    }

    private static boolean sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /** The WebView that the X5 WebView of the game page runs on here. */
    public static WebView page(Activity a) {
        ViewGroup layout = a.findViewById(R.id.main_layout);
        return (WebView) ((com.tencent.smtt.sdk.WebView) layout.getChildAt(0)).getView();
    }

    /** The page navigates to url, as a gmcall:// call does: whether the app takes it. */
    public static boolean call(WebView page, String url) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request(url));
    }

    /** The page's request for url, as the WebView makes it: the app's answer, or null to load it. */
    public static String answer(WebView page, String url) throws IOException {
        WebResourceResponse response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request(url));
        return response == null ? null : Okio.buffer(Okio.source(response.getData())).readUtf8();
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Keeps every script that the app evaluates in a page, in order. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        public static final List<String> all = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            all.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
