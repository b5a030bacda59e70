package com.veldetix.lib;

import com.veldetix.lib.h5sdk.H5Sdk;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Serves stubs/game-server on 127.0.0.1:8080, where game_url points; a test may answer a path
 * otherwise. start() also gives the app a fresh process: Robolectric keeps the app's statics.
 */
public class GameServer extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    public final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

    public GameServer start() throws Exception {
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
        GameActivity.activty = null;
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 8080);
        return this;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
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
}
