/*
 * Plays the stored campaign video full screen in a loop and reacts to heartbeat replies from
 * HeartbeatManager. onStart builds the ExoPlayer from the video_url preference and registers this
 * activity as a listener, and onStop releases the player and unregisters, so the player exists
 * only while the activity is started. A heartbeat can end the campaign, which clears the stored
 * URL, tears down playback and returns to the welcome screen. It can also deliver a new media URL,
 * which is saved and swapped into the running player. When nothing can play, fallbackToWelcome
 * replaces this screen with WelcomeActivity.
 */
package com.miroza.iptv.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.miroza.iptv.R;
import com.miroza.iptv.services.HeartbeatManager;
import com.miroza.iptv.services.models.HeartbeatResponse;

public class MainPlayerActivity extends Activity implements HeartbeatManager.Listener {
    private StyledPlayerView playerView;
    private ExoPlayer player;
    private HeartbeatManager heartbeatManager;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive sticky mode hides the status and navigation bars so the video covers the
        // screen, and a swipe reveals them only briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.activity_main_player);
        playerView = findViewById(R.id.player_view);
        loading = findViewById(R.id.loading);
        heartbeatManager = HeartbeatManager.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        initPlayer();
        // Registering before start means any reply produced by start can already reach this
        // activity.
        heartbeatManager.addListener(this);
        heartbeatManager.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
        heartbeatManager.removeListener(this);
    }

    private void initPlayer() {
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        String videoUrl = prefs.getString("video_url", null);
        // Without a URL there is nothing to play, so the activity leaves for the welcome screen
        // instead of showing an empty player.
        if (videoUrl == null || videoUrl.isEmpty()) {
            // Nothing to play — fallback to welcome
            fallbackToWelcome();
            return;
        }
        // The null check makes repeated calls harmless: an existing player keeps its current
        // media. A new player is built only after releasePlayer or the campaign-stop cleanup has
        // reset the field to null.
        if (player == null) {
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();

            // Passing true lets ExoPlayer manage audio focus for media playback, reacting when
            // another app takes focus.
            player.setAudioAttributes(audioAttributes, true);


            // Repeat-one loops the single item endlessly, and playWhenReady makes playback start
            // as soon as prepare has buffered enough.
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            player.setPlayWhenReady(true);
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    switch (state) {
                        // The spinner shows while buffering and hides once the player is ready or
                        // has ended.
                        case Player.STATE_BUFFERING: loading.setVisibility(View.VISIBLE); break;
                        case Player.STATE_READY: loading.setVisibility(View.GONE); break;
                        case Player.STATE_ENDED: loading.setVisibility(View.GONE); break;
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // Log the error and fallback to welcome when playback fails
                    Log.w("MainPlayer", "ExoPlayer error", error);
                    // Any playback error leaves the screen instead of retrying. The stored URL is
                    // kept, so the launcher will route to the player again on the next start.
                    fallbackToWelcome();
                }
            });

            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoUrl));
            player.setMediaItem(mediaItem);
            player.prepare();
        }
    }
    private void fallbackToWelcome() {
        // Ensure we switch back to welcome UI
        runOnUiThread(new Runnable() { @Override public void run() {
            Intent i = new Intent();
            i.setClassName(MainPlayerActivity.this, "com.miroza.iptv.screens.WelcomeActivity");
            startActivity(i);
            finish();
        }});
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                // Each shutdown step is wrapped separately, so a failing stop cannot prevent the
                // view detach, the release, and the null reset that lets the next onStart build a
                // fresh player.
                player.setPlayWhenReady(false);
                try { 
                    player.stop(); 
                } catch (Exception e) { /* ignore */
                }
            } catch (Exception ignored) {}
            // Detach the player from the StyledPlayerView before releasing it
            try {
                if (playerView != null) {
                    playerView.setPlayer(null);
                }
            } catch (Exception e) {
                Log.w("MainPlayer", "Error detaching player from view", e);
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void onHeartbeat(final HeartbeatResponse response) {
        // Replies without data, or for an unverified device, are ignored and leave playback
        // untouched.
        if (response == null || response.data == null) return;
        final HeartbeatResponse.HeartbeatData d = response.data;
        if (!d.is_verified) return;
        if (d.campaign_status == 0) {
            runOnUiThread(new Runnable() { @Override public void run() {
                // Remove heartbeat listener first to prevent reentrancy/crashes while cleaning up
                try {
                    HeartbeatManager hb = HeartbeatManager.getInstance(MainPlayerActivity.this);
                    hb.removeListener(MainPlayerActivity.this);
                    // Poll every 5 seconds while no campaign runs
                    hb.setPollingIntervalSeconds(5);
                } catch (Exception ignored) {}

                // Defensive cleanup: clear stored video url and release player
                try {
                    SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
                    // Removing video_url means neither initPlayer nor the launcher will return to
                    // this player until a heartbeat stores a new URL.
                    prefs.edit().remove("video_url").apply();
                    if (player != null) {
                        try { player.setPlayWhenReady(false); } catch (Exception e) {}
                        try { player.pause(); } catch (Exception e) {}
                        try { player.stop(); } catch (Exception e) {}
                        try { player.clearMediaItems(); } catch (Exception e) {}
                        // Clear any attached video surface to avoid events after release
                        try { player.clearVideoSurface(); } catch (Exception e) {}
                        // Detach the player from the StyledPlayerView
                        try { if (playerView != null) playerView.setPlayer(null); } catch (Exception e) { Log.w("MainPlayer", "Error detaching playerView", e); }
                        try { player.release(); } catch (Exception e) { Log.w("MainPlayer", "Error releasing player", e); }
                        player = null;
                    }
                } catch (Exception ex) {
                    Log.w("MainPlayer", "Error during campaign stop cleanup", ex);
                }

                Intent intent = new Intent(MainPlayerActivity.this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            }});
            // Returning here skips the new-campaign and interval handling below once a campaign
            // has stopped.
            return;
        }

        // A reply counts as a new campaign only if url_media is non-empty.
        if (d.is_new_campaign && d.url_media != null && !d.url_media.isEmpty()) {
            // Persist the new media source
            SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
            // apply updates the in-memory preferences at once, so the initPlayer call in the
            // runnable below already reads this URL when no player exists.
            prefs.edit().putString("video_url", d.url_media).apply();

            // Replace or initialize playback on the UI thread
            runOnUiThread(new Runnable() { @Override public void run() {
                // The player still has playWhenReady set to true, so after stop, setMediaItem and
                // prepare the new source starts playing on its own.
                if (player != null) {
                    // Stop current playback and swap the media item for the new source
                    player.stop();
                    player.setMediaItem(MediaItem.fromUri(Uri.parse(d.url_media)));
                    player.prepare();
                } else {
                    // Player not initialized yet; initialize with the new source.
                    initPlayer();
                }
            }});
        }

        // When campaign is running, use 10-second polling interval
        if (d.campaign_status == 1) {
            // Status 1 sets 10-second polling, and any status other than 0 or 1 leaves the
            // interval unchanged. A new-campaign reply with status 1 both swaps the media and sets
            // the 10-second interval.
            HeartbeatManager.getInstance(this).setPollingIntervalSeconds(10);
        }
    }

    @Override
    public void onError(Throwable t) {
        // Heartbeat failures are only logged, and playback and the current interval carry on
        // unchanged.
        Log.w("Heartbeat", "heartbeat error", t);
    }
}
