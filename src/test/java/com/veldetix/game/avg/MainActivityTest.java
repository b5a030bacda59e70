/*
 * Runs the real start against the stub game server. It checks that the update writes four game
 * files under the cache path, records version numbers in the "setting" preferences and shows the
 * completion toast. It also checks that X5 start-up reports failure when no core is installed, and
 * that the page loads with the stored openid.
 */
package com.veldetix.game.avg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.veldetix.lib.GameServer;
import com.veldetix.lib.h5sdk.H5Sdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public GameServer game = new GameServer();

    @Test
    public void startUpdatesAndOpensTheGamePage() {
        // launch returns only once the game page is shown, so the update has finished by then.
        MainActivity activity = GameServer.launch(MainActivity.class);
        String cache = H5Sdk.shared().getCachePath();
        for (String f : new String[]{"avg_game/newgmx.js", "avg_game/game.js", "avg_game/ext.js", "veldetix/avg_roleanim/packed/roleInfo.js"}) {
            assertTrue(f, new File(cache, f).isFile());
        }
        SharedPreferences setting = activity.getSharedPreferences("setting", 0);
        assertEquals(1, setting.getInt("gmx.version", 0));
        assertEquals(1, setting.getInt("gmc.version", 0));
        // zip.version is stored as a float and compared with zero tolerance, so it must be exactly
        // 2.
        assertEquals(2f, setting.getFloat("zip.version", 0), 0);
        assertTrue(ShadowToast.showedToast("游戏更新完成"));
        // The X5 init reports after a delay on the looper's clock, as no X5 core is installed here
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GameServer.await(() -> ShadowToast.showedToast("加载x5内核失败!"));
        // Only the init callbacks logged under "TAG" are kept, so other log lines don't matter;
        // the core report must come before the view report.
        assertEquals(List.of("onCoreInitFinished: ", "onViewInitFinished: false"), ShadowLog.getLogsForTag("TAG").stream()
                .map(l -> l.msg).filter(m -> m.startsWith("on") && m.contains("InitFinished")).collect(Collectors.toList()));
        String url = shadowOf(GameServer.page(activity)).getLastLoadedUrl();
        // The nickname may be any non-empty text, the openid must equal the stored one, and d must
        // be all digits.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8080/avg/app\\.html\\?nickname=.+&openid="
                + setting.getString("openid", null) + "&d=\\d+"));
    }
}
