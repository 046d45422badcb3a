/*
 * Shows a welcome screen with two endlessly rotating shapes and decides whether this device counts
 * as verified. It checks four local sources: a stored flag, two intent booleans and the wording of
 * an intent message. When a device UUID is saved, a server status call by that UUID decides
 * instead. Every path ends in applyState, which saves the verified flag to the shared "app_prefs"
 * file and shows or hides a Refresh button that repeats the status call. While the screen is
 * started it also receives heartbeats, and an active, in-window campaign with a media URL stores
 * that URL and opens the player.
 */
package com.miroza.iptv.screens;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.miroza.iptv.R;
import com.miroza.iptv.services.ApiClient;
import com.miroza.iptv.services.ApiService;
import com.miroza.iptv.services.HeartbeatManager;
import com.miroza.iptv.services.models.HeartbeatResponse;
import com.miroza.iptv.services.models.RegisterResponse;
import com.miroza.iptv.utils.NetworkUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens to the shared HeartbeatManager only between onStart and onStop, so heartbeats reach this
 * screen only while it is visible.
 */
public class WelcomeActivity extends Activity implements HeartbeatManager.Listener {

    private TextView welcomeMessage;
    private Button btnRefresh;
    /**
     * Decorative views turned by the animators set up in onCreate; no other code touches them.
     */
    private View shape1, shape2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        welcomeMessage = findViewById(R.id.welcome_message);
        btnRefresh = findViewById(R.id.btn_refresh);
        shape1 = findViewById(R.id.shape1);
        shape2 = findViewById(R.id.shape2);

        // Hide refresh button, then start infinite rotation animations
        btnRefresh.setVisibility(View.GONE);

        // Linear interpolation with infinite repeat gives a constant 18 degrees per second, since
        // 360 degrees take 20000 ms.
        ObjectAnimator rotation1 = ObjectAnimator.ofFloat(shape1, View.ROTATION, 0f, 360f);
        rotation1.setDuration(20000);
        rotation1.setInterpolator(new LinearInterpolator());
        rotation1.setRepeatCount(ObjectAnimator.INFINITE);
        rotation1.start();

        // Runs from 360 to 0 over 25000 ms, so this shape turns the other way and more slowly, at
        // 14.4 degrees per second.
        ObjectAnimator rotation2 = ObjectAnimator.ofFloat(shape2, View.ROTATION, 360f, 0f);
        rotation2.setDuration(25000);
        rotation2.setInterpolator(new LinearInterpolator());
        rotation2.setRepeatCount(ObjectAnimator.INFINITE);
        rotation2.start();

        // Prefs are final so they are visible to the inner callback
        final SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        boolean verifiedFromPrefs = prefs.getBoolean("device_verified", false);
        boolean verifiedFromIntent = getIntent().getBooleanExtra("is_verified", false);
        boolean verifiedFromStatus = getIntent().getBooleanExtra("status", false);
        // A missing message becomes "" because messageSaysVerified calls toLowerCase and would
        // fail on null.
        String messageFromIntent = getIntent().getStringExtra("message") != null ? getIntent().getStringExtra("message") : "";
        boolean verifiedFromMessage = messageSaysVerified(messageFromIntent);
        // Any one source is enough: the stored flag, either intent boolean, or the word "verified"
        // in the message, as messageSaysVerified reads it.
        boolean verifiedInitial = verifiedFromPrefs || verifiedFromIntent || verifiedFromStatus || verifiedFromMessage;

        // With a saved device UUID, check status immediately
        String deviceUuid = prefs.getString("device_uuid", null);
        // With a saved UUID the server answer wins, and verifiedInitial from the local sources is
        // not used on this path.
        if (deviceUuid != null && !deviceUuid.isEmpty()) {
            // If no network, apply offline state and avoid calling network calls
            if (!NetworkUtils.isNetworkAvailable(this)) {
                applyState(false, "No internet connection \u2014 showing offline welcome", prefs);
            } else {
                ApiService apiImmediate = ApiClient.getClient().create(ApiService.class);
                Call<RegisterResponse> statusCall = apiImmediate.getDeviceStatus(deviceUuid);
                statusCall.enqueue(new Callback<RegisterResponse>() {

                    @Override
                    public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            RegisterResponse body = response.body();
                            // The token is saved only when non-empty, so an empty reply keeps any
                            // token stored earlier.
                            if (body.token != null && !body.token.isEmpty()) prefs.edit().putString("device_token", body.token).apply();
                            boolean status = body.status;
                            String msg = body.message != null ? body.message : "";
                            Log.d("WelcomeActivity", "statusCall onResponse: status=" + status + " message=" + body.message);
                            applyState(status, msg, prefs);
                        } else {
                            // A non-2xx reply or empty body counts as unverified, so applyState
                            // also writes device_verified false to prefs.
                            applyState(false, "Server error", prefs);
                        }
                    }

                    @Override
                    public void onFailure(Call<RegisterResponse> call, Throwable t) {
                        Log.d("WelcomeActivity", "statusCall onFailure: " + (t != null ? t.getMessage() : "null"));
                        String friendly;
                        // Network state is checked again when the failure arrives.
                        // UnknownHostException is tested before IOException because it is a
                        // subclass and would otherwise get the generic network text.
                        if (!NetworkUtils.isNetworkAvailable(WelcomeActivity.this)) {
                            friendly = "No internet connection \u2014 showing offline welcome";
                        } else if (t instanceof UnknownHostException) {
                            friendly = "Server not reachable \u2014 showing offline welcome";
                        } else if (t instanceof IOException) {
                            friendly = "Network error \u2014 please check your connection";
                        } else {
                            friendly = "Network error: " + (t != null ? t.getMessage() : "unknown");
                        }
                        applyState(false, friendly, prefs);
                    }
                });
            }

        } else {
            // No device UUID saved: show state derived from prefs and intent
            applyState(verifiedInitial, messageFromIntent, prefs);
            // If verified, applyState may already have started the player and finished this
            // activity when a video_url was stored.
            if (verifiedInitial) {
                return;
            } else {
                welcomeMessage.setText(messageFromIntent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // UI update on main thread
        updateUIFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //ensure UI shows verified state if local prefs say so
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // Only a stored true changes the UI here, so a stored false leaves whatever state is
        // currently shown.
        boolean verified = prefs.getBoolean("device_verified", false);
        if(verified) applyState(true, "", prefs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Register for heartbeat wakeups and start polling
        HeartbeatManager hm = HeartbeatManager.getInstance(this);
        hm.addListener(this);
        hm.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        HeartbeatManager hm = HeartbeatManager.getInstance(this);
        hm.removeListener(this);
    }

    // HeartbeatManager.Listener
    @Override
    public void onHeartbeat(HeartbeatResponse resp) {
        // Responses without a data block are ignored and leave the screen unchanged.
        if (resp == null || resp.data == null) return;
        HeartbeatResponse.HeartbeatData data = resp.data;
        //if is_verified is false, update UI to unverified
        if(!data.is_verified){
            // The hop to the UI thread covers heartbeats delivered off the main thread. An
            // unverified heartbeat also saves device_verified false.
            runOnUiThread(()->applyState(false,resp.message !=null ? resp.message : "", getSharedPreferences("app_prefs",MODE_PRIVATE)));
            return;
        }
        //If is_verified is true and campaign_status is active(1) and url_media present, attempt to play
        if(data.campaign_status==1 && data.url_media != null && !data.url_media.isEmpty()){
            // Starts as true, so playback is allowed when either date is missing, fails to parse
            // or throws. The window applies only when both timestamps parse, with both ends
            // inclusive: for a start at 10:00 UTC and an end at 12:00 UTC, a heartbeat at 12:00
            // still plays.
            boolean inWindow = true;
            try {
                Long startMs = parseIsoToMillis(data.start_at);
                Long endMs = parseIsoToMillis(data.end_at);
                long now = System.currentTimeMillis();
                if (startMs != null && endMs != null) {
                    inWindow = (now >= startMs && now <= endMs);
                }
            } catch (Exception ignore) {
                Log.w("WelcomeActivity", "Invalid start/end format", ignore);
            }
            if (inWindow) {
                SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
                // Saved under the same video_url key that applyState checks, so a later verified
                // state also goes straight to the player.
                prefs.edit().putString("video_url", data.url_media).apply();
                runOnUiThread(() -> {
                    Intent i = new Intent(WelcomeActivity.this, MainPlayerActivity.class);
                    startActivity(i);
                    finish();
                });
            } else {
                Log.d("WelcomeActivity", "Campaign out of window, not playing yet");
            }
            // An out-of-window campaign returns without touching the UI and waits for a later
            // heartbeat.
            return;
        }
        // If verified but campaign inactive, show verified state
        if(data.is_verified){
            runOnUiThread(()->{
                applyState(true,"",getSharedPreferences("app_prefs",MODE_PRIVATE));
            });
        }
    }


    @Override
    public void onError(Throwable t) {
        // Guard against unreachable hosts and no-network cases
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Log.w("Heartbeat", "heartbeat skipped: no network available");
            return;
        }
        if (t instanceof UnknownHostException) {
            Log.w("Heartbeat", "heartbeat error: host unreachable: " + (t.getMessage() != null ? t.getMessage() : "unknown"));
            return;
        }
        Log.w("Heartbeat", "heartbeat error", t);
    }

    /**
     * A null intent falls back to the activity's current intent. The same four sources are OR-ed
     * as in onCreate.
     */
    private void updateUIFromIntent(Intent intent) {
        if (intent == null) intent = getIntent();
        String msg = intent.getStringExtra("message") != null ? intent.getStringExtra("message") : "";
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        boolean verified = prefs.getBoolean("device_verified", false)
                || intent.getBooleanExtra("is_verified", false)
                || intent.getBooleanExtra("status", false)
                || messageSaysVerified(msg);

        // Use helper to set UI and behaviors consistently
        applyState(verified, msg, prefs);
    }

    // Applies UI and behavior for verified/unverified states
    private void applyState(boolean verified, String message, SharedPreferences prefs) {
        // Every verified/unverified UI change goes through here. Its checks run in order: hop to
        // the main thread, persist the flag, set up the button, and for a verified device open the
        // player when a URL is stored.
        Log.d("WelcomeActivity", "applyState called: verified=" + verified + " message=" + message + " thread=" + Thread.currentThread().getName());
        final String messageFinal = message == null ? "" : message;
        // ensure we're on main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() { @Override public void run() { applyState(verified, messageFinal, prefs); } });
            return;
        }
        if (verified) {
            // Persisting true lets onResume and later launches restore the verified state without
            // a network call.
            prefs.edit().putBoolean("device_verified", true).apply();
            btnRefresh.setVisibility(View.GONE);
            btnRefresh.setEnabled(false);
            btnRefresh.setClickable(false);
            btnRefresh.setOnClickListener(null);
            String url = prefs.getString("video_url", null);
            // navigateToPlayer finishes this activity, so the Welcome text is set only when no URL
            // has been stored.
            if (url != null && !url.isEmpty()) {
                navigateToPlayer();
                return;
            }
            welcomeMessage.setText("Welcome");
        } else {
            // Writes false even when true was stored, so a server error or unverified heartbeat
            // clears an earlier verification.
            prefs.edit().putBoolean("device_verified", false).apply();
            welcomeMessage.setText(messageFinal);
            btnRefresh.setVisibility(View.VISIBLE);
            btnRefresh.setEnabled(true);
            btnRefresh.setClickable(true);
            // The UUID is read once per unverified applyState; a UUID saved later is seen only
            // after applyState runs again.
            final String loadedDeviceUuid = prefs.getString("device_uuid", null);
            // Each unverified applyState installs a fresh listener, replacing any earlier one.
            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadedDeviceUuid == null || loadedDeviceUuid.isEmpty()) {
                        welcomeMessage.setText("Missing device UUID, please re-open app");
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(WelcomeActivity.this)) {
                        welcomeMessage.setText("No internet connection \u2014 tap Refresh to retry");
                        btnRefresh.setEnabled(true);
                        btnRefresh.setText("Refresh");
                        return;
                    }
                    // Disabling the button while the request is pending stops repeated taps from
                    // starting parallel status calls.
                    btnRefresh.setEnabled(false);
                    btnRefresh.setText("Checking...");

                    ApiService api = ApiClient.getClient().create(ApiService.class);
                    Call<RegisterResponse> call = api.getDeviceStatus(loadedDeviceUuid);

                    call.enqueue(new Callback<RegisterResponse>() {
                        @Override
                        public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                            btnRefresh.setEnabled(true);
                            btnRefresh.setText("Refresh");
                            if (response.isSuccessful() && response.body() != null) {
                                RegisterResponse body = response.body();
                                if (body.token != null && body.token.length() > 0) {
                                    prefs.edit().putString("device_token", body.token).apply();
                                }
                                boolean status = body.status;
                                if (status) {
                                    btnRefresh.setVisibility(View.GONE);
                                    btnRefresh.setEnabled(false);
                                    btnRefresh.setClickable(false);
                                    btnRefresh.setOnClickListener(null);
                                    prefs.edit().putBoolean("device_verified", true).apply();
                                }
                                // The reply's status and message then run through applyState. A
                                // false status re-enters the unverified branch, which saves false
                                // and reinstalls this listener.
                                applyState(status, body.message != null ? body.message : "", prefs);
                            } else {
                                // Unlike the onCreate status call, a bad reply here changes only
                                // the text and keeps the stored flag.
                                welcomeMessage.setText("Server error");
                            }
                        }

                        @Override
                        public void onFailure(Call<RegisterResponse> call, Throwable t) {
                            btnRefresh.setEnabled(true);
                            btnRefresh.setText("Refresh");
                            String friendly;
                            if (!NetworkUtils.isNetworkAvailable(WelcomeActivity.this)) {
                                friendly = "No internet connection \u2014 tap Refresh to retry";
                            } else if (t instanceof UnknownHostException) {
                                friendly = "Server not reachable \u2014 try again later";
                            } else if (t instanceof IOException) {
                                friendly = "Network error \u2014 please check your connection";
                            } else {
                                friendly = "Network error: " + (t != null ? t.getMessage() : "unknown");
                            }
                            welcomeMessage.setText(friendly);
                        }
                    });
                }
            });
        }
    }

    // "verified" in the message, ignoring case, unless it reads "unverified" or "not verified".
    private static boolean messageSaysVerified(String message) {
        String lower = message.toLowerCase();
        return lower.contains("verified") && !lower.contains("unverified") && !lower.contains("not verified");
    }

    /**
     * Finishing removes this screen from the back stack, so Back from the player does not return
     * here.
     */
    private void navigateToPlayer() {
        Intent i = new Intent(WelcomeActivity.this, MainPlayerActivity.class);
        startActivity(i);
        finish();
    }

    // Helper to parse ISO8601-like timestamps (UTC unless they carry an offset) to epoch millis
    private static Long parseIsoToMillis(String s) {
        if (s == null) return null;
        try {
            // Normalize common non-Z or offset forms: take up to seconds precision
            String in = s.trim();
            // If there's no 'Z', read a '+' or '-' offset as the time zone, then strip it and force Z
            TimeZone zone = TimeZone.getTimeZone("UTC");
            // With a 'Z' present the text is read as UTC and offset handling is skipped.
            if (in.indexOf('Z') == -1) {
                // Cut at first '+' or '-' from index 10, past the date part
                int plus = in.indexOf('+', 10);
                // Searching from index 10 skips the date's own hyphens at indices 4 and 7, so only
                // a time-zone sign after the date is found.
                int minus = in.indexOf('-', 10);
                int cut = plus > 0 ? plus : (minus > 0 ? minus : -1);
                if (cut != -1) {
                    // For example, "YYYY-MM-DDT10:00:00+03:00" gives zone GMT+03:00 and text
                    // "YYYY-MM-DDT10:00:00Z", read as 07:00 UTC. An ID Java does not recognise
                    // falls back to GMT.
                    zone = TimeZone.getTimeZone("GMT" + in.substring(cut));
                    in = in.substring(0, cut) + "Z";
                }
            }
            // Cut fractional seconds: YYYY-MM-DDTHH:mm:ss(.SSS)?Z? -> YYYY-MM-DDTHH:mm:ssZ
            int frac = in.indexOf('.');
            // For example, "…T10:00:00.123Z" becomes "…T10:00:00Z". With both a fraction and an
            // offset, the offset is cut first, then the fraction.
            if (frac != -1) {
                in = in.substring(0, frac) + "Z";
            }
            // The pattern ends in a literal 'Z', so text with no 'Z', no offset and no fraction,
            // such as "…T10:00:00", fails to parse and yields null.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            fmt.setTimeZone(zone);
            java.util.Date d = fmt.parse(in);
            return d.getTime();
        } catch (ParseException e) {
            return null;
        }
    }

}
