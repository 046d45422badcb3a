/*
 * Checks where the launcher screen sends the device, based on the token, device id and video URL
 * stored in "app_prefs" and on the status reply that TestServer serves. Each test seeds the
 * preferences, launches the screen, waits for the activity it starts, and then inspects that
 * intent.
 */
package com.miroza.iptv.screens;

import static com.miroza.iptv.TestServer.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.miroza.iptv.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Builds a fresh launcher and waits up to 20 s, running the main looper, for the screen it
     * starts; calling it twice in one test gives two separate launches.
     */
    private Intent launch() throws InterruptedException {
        return TestServer.nextStarted(Robolectric.setupActivity(LauncherActivity.class));
    }

    @Test
    public void noTokenOpensPinSetup() throws Exception {
        assertEquals(PinSetupActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void verifiedDeviceWithVideoOpensPlayer() throws Exception {
        prefs.edit().putString("device_token", "t1").putString("device_uuid", "dev-1")
                .putString("video_url", "http://localhost/v.mp4").commit();
        reply("/api/device/status/dev-1", 200, "{\"status\":true,\"message\":\"ok\",\"token\":\"t2\"}");
        assertEquals(MainPlayerActivity.class.getName(), launch().getComponent().getClassName());
        // The token in the status reply replaces the stored one, so t1 becomes t2.
        assertEquals("t2", prefs.getString("device_token", null));
    }

    @Test
    public void unverifiedOrFailingServerOpensWelcomeWithItsMessage() throws Exception {
        prefs.edit().putString("device_token", "t1").putString("device_uuid", "dev-1").commit();
        reply("/api/device/status/dev-1", 200, "{\"status\":false,\"message\":\"Awaiting approval\"}");
        Intent welcome = launch();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The default here is true, so this passes only when the extra is present and false.
        assertFalse(welcome.getBooleanExtra("is_verified", true));
        assertEquals("Awaiting approval", welcome.getStringExtra("message"));

        // Replacing the reply makes the second launch get a 500, and the screen then shows its own
        // fixed text instead of anything from the body.
        reply("/api/device/status/dev-1", 500, "{}");
        assertEquals("Server error", launch().getStringExtra("message"));
    }
}
