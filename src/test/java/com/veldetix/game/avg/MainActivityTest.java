package com.veldetix.game.avg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import com.tencent.smtt.sdk.WebView;
import com.veldetix.lib.GameServer;
import com.veldetix.lib.h5sdk.H5Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    GameServer game;

    @Before
    public void setUp() throws Exception {
        game = new GameServer().start();
    }

    @After
    public void tearDown() throws Exception {
        game.server.shutdown();
    }

    @Test
    public void startUpdatesAndOpensTheGamePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup layout = activity.findViewById(R.id.main_layout);
        long end = System.currentTimeMillis() + 10000;
        while (layout.getChildCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String cache = H5Sdk.shared().getCachePath();
        for (String f : new String[]{"avg_game/newgmx.js", "avg_game/game.js", "avg_game/ext.js", "veldetix/avg_roleanim/packed/roleInfo.js"}) {
            assertTrue(f, new File(cache, f).isFile());
        }
        SharedPreferences setting = activity.getSharedPreferences("setting", 0);
        assertEquals(1, setting.getInt("gmx.version", 0));
        assertEquals(1, setting.getInt("gmc.version", 0));
        assertEquals(2f, setting.getFloat("zip.version", 0), 0);
        assertEquals("游戏更新完成", ShadowToast.getTextOfLatestToast());
        WebView page = (WebView) layout.getChildAt(0);
        String url = shadowOf((android.webkit.WebView) page.getView()).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8080/avg/app\\.html\\?nickname=.+&openid="
                + setting.getString("openid", null) + "&d=\\d+"));
    }
}
