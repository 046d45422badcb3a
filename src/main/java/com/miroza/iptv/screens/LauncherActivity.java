/*
 * Routes the app on launch without showing any layout. It reads the stored device token and device
 * UUID from the app_prefs preferences and picks the next screen: PIN setup with no token, the
 * welcome screen with a token but no UUID, and otherwise a screen chosen from the API's device
 * status reply. Every branch starts one activity by class name and finishes this one, so the
 * launcher never stays in the back stack.
 */
package com.miroza.iptv.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.miroza.iptv.services.ApiClient;
import com.miroza.iptv.services.ApiService;
import com.miroza.iptv.services.models.RegisterResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // A missing or empty token means the device has not been set up, so the PIN setup screen
        // comes first.
        String token = prefs.getString("device_token", null);
        if (token == null || token.isEmpty()) {
            Intent i = new Intent();
            i.setClassName(this, "com.miroza.iptv.screens.PinSetupActivity");
            startActivity(i);
            finish();
        } else {
            // Ask the API for the device's verification state
            final String deviceUuid = prefs.getString("device_uuid", null);
            if (deviceUuid == null || deviceUuid.isEmpty()) {
                Intent i = new Intent();
                i.setClassName(this, "com.miroza.iptv.screens.WelcomeActivity");
                startActivity(i);
                finish();
            } else {
                ApiService api = ApiClient.getClient().create(ApiService.class);
                Call<RegisterResponse> call = api.getDeviceStatus(deviceUuid);
                // Retrofit delivers these callbacks on the Android main thread, so starting
                // activities and finishing from them is allowed.
                call.enqueue(new Callback<RegisterResponse>() {
                    @Override
                    public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            RegisterResponse body = response.body();
                            // A non-empty token in the reply replaces the stored one before
                            // routing, so later screens read the refreshed value.
                            if (body.token != null && !body.token.isEmpty()) {
                                prefs.edit().putString("device_token", body.token).apply();
                            }
                            if (body.status) {
                                // verified: go to the player if a video is stored
                                String videoUrl = prefs.getString("video_url", null);
                                if (videoUrl == null || videoUrl.isEmpty()) {
                                    Intent i = new Intent();
                                    i.setClassName(LauncherActivity.this, "com.miroza.iptv.screens.WelcomeActivity");
                                    i.putExtra("is_verified", true);
                                    i.putExtra("message", "");
                                    startActivity(i);
                                    finish();
                                } else {
                                    Intent i = new Intent();
                                    i.setClassName(LauncherActivity.this, "com.miroza.iptv.screens.MainPlayerActivity");
                                    startActivity(i);
                                    finish();
                                }
                            } else {
                                Intent i = new Intent();
                                i.setClassName(LauncherActivity.this, "com.miroza.iptv.screens.WelcomeActivity");
                                i.putExtra("is_verified", false);
                                // An unverified device passes the server's message through, with
                                // null replaced by an empty string so the extra is always present.
                                i.putExtra("message", body.message != null ? body.message : "");
                                startActivity(i);
                                finish();
                            }
                        } else {
                            // fallback to welcome with unverified state
                            Intent i = new Intent();
                            i.setClassName(LauncherActivity.this, "com.miroza.iptv.screens.WelcomeActivity");
                            i.putExtra("is_verified", false);
                            i.putExtra("message", "Server error");
                            startActivity(i);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<RegisterResponse> call, Throwable t) {
                        // fallback to welcome with unverified state
                        Intent i = new Intent();
                        i.setClassName(LauncherActivity.this, "com.miroza.iptv.screens.WelcomeActivity");
                        i.putExtra("is_verified", false);
                        // The exception text is passed on, for example Network error: timeout. A
                        // null Throwable yields the word unknown.
                        i.putExtra("message", "Network error: " + (t != null ? t.getMessage() : "unknown"));
                        startActivity(i);
                        finish();
                    }
                });
            }
        }
    }
}
