/*
 * Tests HeartbeatManager's polling, its reaction to network callbacks and how results reach
 * listeners. setUp clears the process-wide manager, stores device id dev-1 and adds a listener
 * that appends each result or error message to delivered in arrival order, or the text off main
 * thread when the listener runs on another thread. network() plays connectivity changes by calling
 * the registered NetworkCallbacks directly.
 */
package com.miroza.iptv.services;

import static com.miroza.iptv.TestServer.reply;
import static com.miroza.iptv.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import com.miroza.iptv.TestServer;
import com.miroza.iptv.services.models.HeartbeatResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatManagerTest {
    private static final String HEARTBEAT = "/api/device/heartbeat/dev-1";
    /**
     * Written from callbacks and read by waitFor, so it needs to be a thread-safe list.
     */
    private final List<Object> delivered = new CopyOnWriteArrayList<>();
    private HeartbeatManager manager;

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("device_uuid", "dev-1").commit();
        manager = HeartbeatManager.getInstance(app);
        manager.addListener(new HeartbeatManager.Listener() {
            @Override
            public void onHeartbeat(HeartbeatResponse response) {
                delivered.add(Looper.myLooper() == Looper.getMainLooper() ? response : "off main thread");
            }

            @Override
            public void onError(Throwable t) {
                delivered.add(Looper.myLooper() == Looper.getMainLooper() ? t.getMessage() : "off main thread");
            }
        });
    }

    private void network(boolean available, Network network) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls every registered callback directly, as the platform would on a connectivity
        // change.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (available) callback.onAvailable(network);
            else callback.onLost(network);
        }
    }

    @Test
    public void pollsAfterTheIntervalPausesOfflineAndPollsAtOnceWhenBack() throws Exception {
        reply(HEARTBEAT, 200, "{\"status\":true,\"data\":{\"is_verified\":true,\"campaign_status\":0}}");
        long started = System.currentTimeMillis();
        manager.start();
        waitFor(() -> delivered.size() == 1);
        // The first heartbeat comes no sooner than 5 s after start, not at once.
        assertTrue(System.currentTimeMillis() - started >= 5000);
        // The cast also fails if the listener recorded off main thread.
        assertTrue(((HeartbeatResponse) delivered.get(0)).data.is_verified);

        network(false, null);
        manager.triggerImmediateHeartbeat();
        Thread.sleep(300);
        // After onLost the manual trigger sends nothing, so the count stays at the first request.
        assertEquals(1, TestServer.requestsTo(HEARTBEAT));

        long back = System.currentTimeMillis();
        network(true, null);
        waitFor(() -> delivered.size() == 2);
        // onAvailable polls at once: the second result arrives within 2 s, well short of the 5 s
        // interval.
        assertTrue(System.currentTimeMillis() - back < 2000);
    }

    @Test
    public void losingOneOfTwoNetworksKeepsPolling() throws Exception {
        // A reply with no data still counts as a delivered heartbeat.
        reply(HEARTBEAT, 200, "{\"status\":true}");
        Network wifi = ShadowNetwork.newInstance(1);
        // There is no start() here: each onAvailable alone produces a heartbeat.
        network(true, wifi);
        waitFor(() -> delivered.size() == 1);
        network(true, ShadowNetwork.newInstance(2));
        waitFor(() -> delivered.size() == 2);
        // With a second network still up, losing the first must not pause polling, so the trigger
        // still reaches the server.
        network(false, wifi);
        manager.triggerImmediateHeartbeat();
        waitFor(() -> delivered.size() == 3);
    }

    @Test
    public void failedHeartbeatReachesListenersAsAnError() throws Exception {
        reply(HEARTBEAT, 500, "{}");
        manager.triggerImmediateHeartbeat();
        waitFor(() -> delivered.size() == 1);
        // A 500 reaches onError, on the main thread, with the code in the message.
        assertEquals("Heartbeat failed: 500", delivered.get(0));
    }
}
