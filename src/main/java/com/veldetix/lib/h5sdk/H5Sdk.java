package com.veldetix.lib.h5sdk;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.veldetix.lib.h5sdk.zip.AssetZipFile;
import com.veldetix.lib.h5sdk.zip.FileZipFile;
import com.veldetix.lib.h5sdk.zip.IZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The game page: its X5 WebView, the page's gmcall:// calls, and the cache of game files that
 * answers the page's requests.
 */
public class H5Sdk {
    private static final String TAG = "H5Sdk";
    private static final String GMCALL = "gmcall://";
    private static H5Sdk sInstance = null;

    /**
     * Results of cacheResource: OnSuccess gets the key that was written, OnFailed the URL that
     * could not be saved.
     */
    public interface ICacheResult {
        void OnSuccess(String cacheKey);

        void OnFailed(String url);
    }

    /**
     * One client serves both the queued downloads of cacheResource and the blocking fetch in
     * intercept.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Copy-on-write lists let the WebViewClient loop over a snapshot while other threads add
     * entries.
     */
    private final List<H5SdkListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * URL prefixes that intercept hands straight back to the WebView, checked before any link.
     */
    private final List<String> ignores = new CopyOnWriteArrayList<>();
    /**
     * Prefix to replacement, in insertion order, so the earliest-added matching prefix wins;
     * re-adding a prefix changes its replacement but not its place. Guarded by this object's lock.
     */
    private final Map<String, String> links = new LinkedHashMap<>();
    // Registered zips by path, the newest last
    private final Map<String, IZipFile> zips = new LinkedHashMap<>();
    // Downloads run side by side; their results reach the callers one at a time
    private final Object results = new Object();
    /**
     * When false, a key found neither in files nor in zips is left to the WebView to load.
     */
    private boolean cacheEnabled = false;
    private String cachePath;
    private Activity activity;
    private WebView webView;

    /**
     * Created on first use; every caller then shares its listeners, links and zips.
     */
    public static H5Sdk shared() {
        if (sInstance == null)
            sInstance = new H5Sdk();
        return sInstance;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setCachePath(String path) {
        cachePath = path;
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * Each call replaces the WebView and drops all listeners, so listeners must be added again
     * after init.
     */
    public void init(Activity activity) {
        this.activity = activity;
        // The listeners belong to the page of the activity before
        listeners.clear();
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new H5WebViewClient());

        try {
            // The bundled zip is registered first, so a downloaded res.zip added below counts as
            // newer and wins lookups for keys that both hold.
            addZip("asset:res.zip", new AssetZipFile(activity.getAssets(), "res.zip"));
        } catch (IOException e) {
            Log.e(TAG, "no asset res.zip", e);
        }
        // Downloaded by GameUpdate in an earlier run
        File downloaded = new File(activity.getCacheDir(), "res.zip");
        if (downloaded.exists()) {
            addCacheZip(downloaded.getPath());
        }
    }

    public void setBackgroundColor(int color) {
        webView.setBackgroundColor(color);
    }

    public void onPause() {
        if (webView != null)
            webView.onPause();
    }

    public void onResume() {
        if (webView != null)
            webView.onResume();
    }

    public void addListener(H5SdkListener listener) {
        listeners.add(listener);
    }

    public void addIgnore(String url) {
        ignores.add(url);
    }

    /**
     * Shares this object's lock with intercept's scan of links.
     */
    public synchronized void addLink(String prefix, String replacement) {
        links.put(prefix, replacement);
    }

    /**
     * Registers the zip under its own path, so adding the same path again closes and replaces the
     * earlier one.
     */
    public void addCacheZip(String path) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(path);
        } catch (IOException e) {
            Log.e(TAG, "not a zip: " + path, e);
        }
        addZip(path, new FileZipFile(zipFile));
    }

    /**
     * Removing before putting moves a re-added name to the end, which open treats as newest.
     */
    private synchronized void addZip(String name, IZipFile zip) {
        IZipFile old = zips.remove(name);
        if (old != null) {
            try {
                old.close();
            } catch (IOException e) {
                Log.e(TAG, "close " + name, e);
            }
        }
        zips.put(name, zip);
    }

    /**
     * The WebView must not already be in a layout, since a view can have only one parent; dismiss
     * removes it.
     */
    public void show(ViewGroup layout, String url) {
        layout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
    }

    /**
     * True from show until dismiss takes the WebView out of its parent.
     */
    public boolean isShow() {
        return webView != null && webView.getParent() != null;
    }

    public void dismiss() {
        if (isShow()) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    /**
     * Posting to the UI thread lets callers on network threads run scripts; the script's result is
     * ignored.
     */
    public void evalJs(final String js) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * The download and the save run on the client's threads outside the lock, so downloads can
     * overlap. Only the callback holds results, so callers never run two callbacks at once. A
     * response that is not 2xx counts as a failure.
     */
    public void cacheResource(final String url, final String key, final ICacheResult result) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                synchronized (results) {
                    result.OnFailed(url);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean saved = save(response, key);
                synchronized (results) {
                    if (saved) {
                        result.OnSuccess(key);
                    } else {
                        result.OnFailed(url);
                    }
                }
            }
        });
    }

    /**
     * Children are deleted before their directory, because a directory must be empty to be
     * deleted. listFiles gives null for a plain file or a missing path, which then falls through
     * to a single delete; its result is ignored.
     */
    public static void RecursionDeleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                RecursionDeleteFile(child);
            }
        }
        file.delete();
    }

    // Writes a successful response to <cache path>/<key>; nothing stays written otherwise
    private boolean save(Response response, String key) {
        File file = new File(cachePath, key);
        // The try-with-resources closes the response on every path, including the early
        // unsuccessful return.
        try (Response r = response) {
            if (!r.isSuccessful()) {
                return false;
            }
            // Keys can hold subdirectories, for example avg_game/game.js, so the parent
            // directories are created first.
            file.getParentFile().mkdirs();
            try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cache " + key, e);
            // A half-written file would otherwise be served by open as if it were complete.
            file.delete();
            return false;
        }
    }

    // The cached file, else the newest zip that holds the key
    private synchronized InputStream open(String key) throws IOException {
        // A file in the cache overrides every zip, so a downloaded file replaces the zipped copy
        // of the same key.
        File file = new File(cachePath, key);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        List<IZipFile> list = new ArrayList<>(zips.values());
        // Walks from the last registered zip back to the first. With the bundled res.zip first and
        // the downloaded res.zip second, a key in both is read from the downloaded one.
        for (int i = list.size() - 1; i >= 0; i--) {
            ZipEntry entry = list.get(i).getEntry(key);
            if (entry != null) {
                return list.get(i).getInputStream(entry);
            }
        }
        // null means the key is held neither as a file nor in any zip.
        return null;
    }

    /**
     * Checks ignores, then links, then strips the query, then looks the key up locally. Example:
     * with a link from prefix P to "avg_game/", the URL P + "game.js?v=3" becomes key
     * "avg_game/game.js?v=3", then "avg_game/game.js".
     */
    private WebResourceResponse intercept(String url) {
        for (String ignore : ignores) {
            if (url.startsWith(ignore)) {
                return null;
            }
        }
        String key = null;
        synchronized (this) {
            // Stops at the first matching prefix in insertion order; a later, longer prefix never
            // gets a chance.
            for (Map.Entry<String, String> link : links.entrySet()) {
                if (url.startsWith(link.getKey())) {
                    key = link.getValue() + url.substring(link.getKey().length());
                    break;
                }
            }
        }
        // URLs that no link covers are loaded by the WebView itself.
        if (key == null) {
            return null;
        }
        // Dropping the query lets URLs that differ only in their query share one cached file.
        int query = key.indexOf('?');
        if (query >= 0) {
            key = key.substring(0, query);
        }
        try {
            InputStream in = open(key);
            // Fetches the original URL, not the key, and blocks the calling thread until the
            // download ends; a network error is logged and leaves in as null.
            if (in == null && cacheEnabled) {
                try {
                    // The saved file is reopened through open, so the response is always read from
                    // disk.
                    if (save(client.newCall(new Request.Builder().url(url).build()).execute(), key)) {
                        in = open(key);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "download " + url, e);
                }
            }
            if (in == null) {
                return null;
            }
            // The MIME type comes from the key's extension; an unknown extension gives null. Every
            // response is declared as UTF-8.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(key));
            return new WebResourceResponse(mime, "UTF-8", in);
        } catch (IOException e) {
            Log.e(TAG, "open " + key, e);
            return null;
        }
    }

    /**
     * Turns page navigations and requests into listener calls and local answers.
     */
    class H5WebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith(GMCALL)) {
                return false;
            }
            String call = url.substring(GMCALL.length());
            int query = call.indexOf('?');
            String fnName = query < 0 ? call : call.substring(0, query);
            String[] args = query < 0 ? new String[0] : call.substring(query + 1).split("&", -1);
            for (H5SdkListener listener : listeners) {
                listener.onHandler(fnName, args);
            }
            // true keeps the WebView on the current page.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            for (H5SdkListener listener : listeners) {
                // The end of a page load reaches listeners as a "pageFinished" call with no
                // arguments, through the same onHandler.
                listener.onHandler("pageFinished", new String[0]);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse response = intercept(request.getUrl().toString());
            // With no local answer, the default client behaviour loads the request over the
            // network.
            return response != null ? response : super.shouldInterceptRequest(view, request);
        }
    }
}
