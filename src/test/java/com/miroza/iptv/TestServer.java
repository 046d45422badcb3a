package com.miroza.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.miroza.iptv.services.ApiClient;
import com.miroza.iptv.services.HeartbeatManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The local HTTP server that ApiClient's base URL points at for the whole JVM, answering each
 * path as a test sets it, and a wait that runs the main looper.
 */
public final class TestServer {
    public static final MockWebServer SERVER = new MockWebServer();
    public static final List<RecordedRequest> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Map<String, MockResponse> REPLIES = new ConcurrentHashMap<>();

    static {
        SERVER.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                REQUESTS.add(request);
                MockResponse reply = REPLIES.get(request.getPath());
                return reply != null ? reply : new MockResponse().setResponseCode(404);
            }
        });
        try {
            SERVER.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.setProperty(ApiClient.BASE_URL_PROPERTY, SERVER.url("/").toString());
    }

    private TestServer() {}

    /** Forgets the last test's replies and requests, and its HeartbeatManager (one per process). */
    public static void reset() throws Exception {
        REPLIES.clear();
        REQUESTS.clear();
        Field instance = HeartbeatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        HeartbeatManager old = (HeartbeatManager) instance.get(null);
        if (old != null) old.stop();
        instance.set(null, null);
    }

    public static void reply(String path, int code, String json) {
        REPLIES.put(path, new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json").setBody(json));
    }

    public static int requestsTo(String path) {
        return (int) REQUESTS.stream().filter(r -> path.equals(r.getPath())).count();
    }

    /** Waits for the activity to start another one, and returns that intent. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper in small steps until the condition holds, failing after 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
