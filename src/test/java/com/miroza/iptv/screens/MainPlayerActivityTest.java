/*
 * Drives the player screen with real files and heartbeat replies. It stores a device id and a
 * video URL in "app_prefs", builds the activity, pushes heartbeats through HeartbeatManager, and
 * then waits on the main looper for the playback state, the stored prefs or the next started
 * screen to change. The media are silent WAV files in a per-test temporary folder, so playback
 * needs no network.
 */
package com.miroza.iptv.screens;

import static com.miroza.iptv.TestServer.reply;
import static com.miroza.iptv.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.miroza.iptv.R;
import com.miroza.iptv.TestServer;
import com.miroza.iptv.services.HeartbeatManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SharedPreferences prefs;
    private MainPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("device_uuid", "dev-1").commit();
    }

    /** One second of silent 8 kHz mono 16-bit PCM as a WAV file, returned as a file:// URL. */
    private String media(String name) throws Exception {
        // One second at 8000 samples per second, one channel and 2 bytes per sample gives 8000 × 2
        // = 16000 data bytes; the buffer starts zeroed, so every sample is silence.
        int data = 16000;
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the standard 44-byte little-endian RIFF header: chunk size 36 + data, a 16-byte
        // fmt block with format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000, block align 2 and 16
        // bits per sample, then the data chunk length.
        wav.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file.toURI().toString();
    }

    /**
     * Returns the player the view holds, which is null once the screen has let go of it.
     */
    private Player player() {
        return ((StyledPlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private void open(String videoUrl) {
        // Passing null leaves video_url unset, which covers the no-video case.
        if (videoUrl != null) prefs.edit().putString("video_url", videoUrl).commit();
        activity = Robolectric.setupActivity(MainPlayerActivity.class);
    }

    private void heartbeat(String data) {
        // The path uses the device id stored in setUp, and the reply is queued before the
        // immediate heartbeat so that request receives it.
        reply("/api/device/heartbeat/dev-1", 200, "{\"status\":true,\"data\":" + data + "}");
        HeartbeatManager.getInstance(activity).triggerImmediateHeartbeat();
    }

    private String startedScreen() throws InterruptedException {
        return TestServer.nextStarted(activity).getComponent().getClassName();
    }

    @Test
    public void playsTheStoredVideoWithTheSpinnerWhileBuffering() throws Exception {
        open(media("a.wav"));
        View loading = activity.findViewById(R.id.loading);
        // Checked before the looper is run any further, while the player has not yet reached the
        // ready state.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> player().getPlaybackState() == Player.STATE_READY);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(Player.REPEAT_MODE_ONE, player().getRepeatMode());
    }

    @Test
    public void missingOrBrokenVideoGoesBackToWelcome() throws Exception {
        open(null);
        assertEquals(WelcomeActivity.class.getName(), startedScreen());

        // TestServer answers any path without a set reply with 404, so this URL fails to load.
        open(TestServer.SERVER.url("/missing.mp4").toString());
        assertEquals(WelcomeActivity.class.getName(), startedScreen());
    }

    @Test
    public void newCampaignIsStoredAndSwappedIn() throws Exception {
        open(media("a.wav"));
        String next = media("b.wav");
        heartbeat("{\"is_verified\":true,\"campaign_status\":1,\"is_new_campaign\":true,\"url_media\":\"" + next + "\"}");
        waitFor(() -> next.equals(prefs.getString("video_url", null)));
        // Storing the URL is not enough: the current media item's URI must also become the new
        // file.
        waitFor(() -> player().getCurrentMediaItem().localConfiguration.uri.toString().equals(next));
    }

    @Test
    public void stoppedCampaignClearsTheVideoAndGoesBackToWelcome() throws Exception {
        open(media("a.wav"));
        heartbeat("{\"is_verified\":true,\"campaign_status\":0}");
        assertEquals(WelcomeActivity.class.getName(), startedScreen());
        assertNull(prefs.getString("video_url", null));
        // A null player shows that the screen released it once the campaign stopped.
        assertNull(player());
    }
}
