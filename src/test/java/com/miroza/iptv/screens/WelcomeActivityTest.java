/*
 * Tests the welcome screen, which shows the verification state and hands off to the player. Each
 * test stores a token and a device id, serves status and heartbeat replies through TestServer, and
 * opens the screen. It then reads the message, the refresh button's visibility, the started
 * activity and "app_prefs". Heartbeats go through the shared HeartbeatManager, and the helper
 * waits until one is delivered on the main thread before any assertion.
 */
package com.miroza.iptv.screens;

import static com.miroza.iptv.TestServer.reply;
import static com.miroza.iptv.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.miroza.iptv.R;
import com.miroza.iptv.TestServer;
import com.miroza.iptv.services.HeartbeatManager;
import com.miroza.iptv.services.models.HeartbeatResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.Temporal;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * Status path for the device id dev-1 stored in setUp.
     */
    private static final String STATUS = "/api/device/status/dev-1";
    private SharedPreferences prefs;
    private WelcomeActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("device_token", "t1").putString("device_uuid", "dev-1").commit();
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.welcome_message)).getText().toString();
    }

    private int refreshVisibility() {
        return activity.findViewById(R.id.btn_refresh).getVisibility();
    }

    private void open() throws InterruptedException {
        activity = Robolectric.setupActivity(WelcomeActivity.class);
        // Waits for exactly one status request and a shown message, so the screen has asked once
        // on opening and has applied the reply.
        waitFor(() -> TestServer.requestsTo(STATUS) == 1 && shown().length() > 0);
    }

    @Test
    public void statusReplyDecidesTheStateAndRefreshAsksAgain() throws Exception {
        reply(STATUS, 200, "{\"status\":false,\"message\":\"Awaiting approval\"}");
        open();
        assertEquals("Awaiting approval", shown());
        // An unverified reply shows the server's message and offers refresh.
        assertEquals(View.VISIBLE, refreshVisibility());

        reply(STATUS, 200, "{\"status\":true,\"message\":\"Verified\"}");
        activity.findViewById(R.id.btn_refresh).performClick();
        // A verified reply shows the fixed text Welcome, not the server's Verified, and hides
        // refresh; the count of 2 proves the click sent a new request.
        waitFor(() -> shown().equals("Welcome"));
        assertEquals(View.GONE, refreshVisibility());
        assertEquals(2, TestServer.requestsTo(STATUS));
    }

    @Test
    public void verifiedWithStoredVideoOpensThePlayer() throws Exception {
        prefs.edit().putString("video_url", "http://localhost/v.mp4").commit();
        reply(STATUS, 200, "{\"status\":true,\"message\":\"ok\"}");
        // This does not use open(), because the screen leaves for the player; the test waits on
        // the started intent instead of the message.
        activity = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(MainPlayerActivity.class.getName(), TestServer.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void withoutDeviceIdTheIntentDecides() {
        // Without a device id the screen makes no status call and takes its state from the intent
        // extras.
        prefs.edit().remove("device_uuid").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra("is_verified", false).putExtra("message", "Pending review");
        activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        assertEquals("Pending review", shown());
        assertEquals(View.VISIBLE, refreshVisibility());
        assertEquals(0, TestServer.REQUESTS.size());

        // putExtra changes the same intent, so the second screen gets is_verified false with the
        // new message.
        activity = Robolectric.buildActivity(WelcomeActivity.class, intent.putExtra("message", "Device not verified")).setup().get();
        assertEquals("Device not verified", shown());
        assertEquals(View.VISIBLE, refreshVisibility());
    }

    /** Has the server send one heartbeat and waits until the listeners have it. */
    private void heartbeat(String data) throws InterruptedException {
        reply("/api/device/heartbeat/dev-1", 200, "{\"status\":true,\"message\":\"Not verified yet\",\"data\":" + data + "}");
        // Set only when onHeartbeat runs on the main looper, so a delivery on another thread never
        // ends the wait.
        AtomicBoolean delivered = new AtomicBoolean();
        HeartbeatManager hm = HeartbeatManager.getInstance(activity);
        HeartbeatManager.Listener probe = new HeartbeatManager.Listener() {
            @Override
            public void onHeartbeat(HeartbeatResponse response) {
                delivered.set(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onError(Throwable t) {}
        };
        hm.addListener(probe);
        hm.triggerImmediateHeartbeat();
        waitFor(delivered::get);
        // Removing the probe keeps it from being called by later heartbeats.
        hm.removeListener(probe);
    }

    private static String campaign(Temporal start, Temporal end) {
        // Temporal's toString gives ISO-8601 text: an Instant ends in Z, and an OffsetDateTime
        // carries its offset, such as +02:00.
        return "{\"is_verified\":true,\"campaign_status\":1,\"url_media\":\"http://localhost/c.mp4\","
                + "\"start_at\":\"" + start + "\",\"end_at\":\"" + end + "\"}";
    }

    @Test
    public void heartbeatStartsACampaignOnlyInsideItsWindow() throws Exception {
        reply(STATUS, 200, "{\"status\":true,\"message\":\"ok\"}");
        open();
        Instant now = Instant.now();

        heartbeat(campaign(now.plusSeconds(3600), now.plusSeconds(7200)));
        // A window starting an hour from now must not start the player.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // A window that ended an hour ago, written at UTC+2.
        ZoneOffset plusTwo = ZoneOffset.ofHours(2);
        // Written at +02:00, the wall times in the strings equal UTC now-1h and now+1h, so a
        // reader that dropped the offset would wrongly see a running window.
        heartbeat(campaign(now.minusSeconds(10800).atOffset(plusTwo), now.minusSeconds(3600).atOffset(plusTwo)));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // A window that does not include now stores no video URL.
        assertNull(prefs.getString("video_url", null));

        heartbeat(campaign(now.minusSeconds(60), now.plusSeconds(3600)));
        // Started a minute ago and ending in an hour, this window includes now, so the player
        // opens and the campaign URL is stored.
        assertEquals(MainPlayerActivity.class.getName(), TestServer.nextStarted(activity).getComponent().getClassName());
        assertEquals("http://localhost/c.mp4", prefs.getString("video_url", null));
    }

    @Test
    public void unverifiedHeartbeatShowsTheUnverifiedState() throws Exception {
        reply(STATUS, 200, "{\"status\":true,\"message\":\"ok\"}");
        open();
        assertEquals(View.GONE, refreshVisibility());
        heartbeat("{\"is_verified\":false,\"campaign_status\":0}");
        // The unverified state shows the top-level message of the heartbeat reply and brings
        // refresh back.
        waitFor(() -> shown().equals("Not verified yet"));
        assertEquals(View.VISIBLE, refreshVisibility());
    }
}
