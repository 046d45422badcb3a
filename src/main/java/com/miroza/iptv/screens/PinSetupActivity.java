/*
 * Collects a six-digit PIN on a keypad sized to the display and registers the device with a remote
 * API. Digit keys append to pinInput and refresh six indicator dots. The sixth digit or the enter
 * key calls submitPin, which stores the PIN and a device id in the "app_prefs" preferences and
 * sends a RegisterRequest through Retrofit. On success it stores the returned token and opens
 * WelcomeActivity; on failure it shows a message, shakes the pin_mask view and clears the input.
 * The loader's visibility acts as the in-flight flag that blocks repeated submits.
 */
package com.miroza.iptv.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miroza.iptv.R;
import com.miroza.iptv.services.ApiClient;
import com.miroza.iptv.services.ApiService;
import com.miroza.iptv.services.models.RegisterRequest;
import com.miroza.iptv.services.models.RegisterResponse;

import java.util.Iterator;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PinSetupActivity extends Activity {

    private EditText pinInput;
    /**
     * Six indicator views, one per PIN digit; updateDots touches all of them, so each must be
     * found in the layout.
     */
    private TextView[] dots = new TextView[6];
    private TextView pinConfirm;
	private ProgressBar pinLoader;
	private TextView pinMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status and navigation bars; sticky immersive mode lets them reappear briefly
        // on a swipe and then hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setContentView(R.layout.activity_pin_setup);

        pinInput = findViewById(R.id.pin_input);
        dots[0] = findViewById(R.id.dot1);
        dots[1] = findViewById(R.id.dot2);
        dots[2] = findViewById(R.id.dot3);
        dots[3] = findViewById(R.id.dot4);
        dots[4] = findViewById(R.id.dot5);
        dots[5] = findViewById(R.id.dot6);
        pinConfirm = findViewById(R.id.pin_confirm);
		pinLoader = findViewById(R.id.pin_loader);
		pinMessage = findViewById(R.id.pin_message);

        // Compute and apply a responsive button size so the keypad fits the screen.
        GridLayout keypad = findViewById(R.id.keypad_grid);
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        float density = dm.density;

        // Estimate padding used by the layout (dp to px)
        int horizontalPadding = (int)(32 * density); // ~32dp on each side
        int verticalPadding = (int)(32 * density);   // ~32dp top and bottom

        // spacing between buttons
        int spacing = (int)(12 * density);

        int columns = 3;
        int rows = 4;

        // Key size comes from the width first: three columns, less 32dp padding per side and two
        // 12dp gaps.
        int availableW = screenW - horizontalPadding * 2 - spacing * (columns - 1);
        int buttonSizeByWidth = availableW / columns;

        // approximate vertical space needed above the keypad (title + dots + margins)
        int titleH = (int)(48 * density);
        int dotsH = (int)(buttonSizeByWidth * 0.18f) + (int)(16 * density);
        int headerHeight = titleH + dotsH + (int)(24 * density);

        int keyW = buttonSizeByWidth;
        // shrink the keys only when the width-based size would overflow the screen height
        if (headerHeight + rows * buttonSizeByWidth + spacing * (rows - 1) + verticalPadding * 2 > screenH) {
            int availableH = screenH - headerHeight - verticalPadding * 2 - spacing * (rows - 1);
            int buttonSizeByHeight = Math.max((int)(56 * density), availableH / rows);
            keyW = Math.min(buttonSizeByWidth, buttonSizeByHeight);
        }

        // cap sizes
        if (keyW < (int)(48 * density)) keyW = (int)(48 * density);
        // Clamps the result to between 48dp and 120dp; at density 2 that is 96..240, so 150 is
        // kept.
        if (keyW > (int)(120 * density)) keyW = (int)(120 * density);

        // Includes clear and enter, so all twelve grid cells get the same square size. Ids not
        // found in the layout are skipped.
        int[] keys = new int[]{R.id.key_1,R.id.key_2,R.id.key_3,R.id.key_4,R.id.key_5,R.id.key_6,R.id.key_7,R.id.key_8,R.id.key_9,R.id.key_clear,R.id.key_0,R.id.key_enter};
        for (int id : keys) {
            View v = findViewById(id);
            if (v == null) continue;
            // The cast assumes each key's parent is the GridLayout.
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) v.getLayoutParams();
            if (lp == null) lp = new GridLayout.LayoutParams();
            lp.width = keyW;
            lp.height = keyW;
            // margins
            lp.setMargins(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
            v.setLayoutParams(lp);
        }

        // Resize the small indicator dots so they are proportional and consistent
        int dotSize = Math.max((int)(8 * density), (int)(keyW * 0.12f));
        int dotMargin = (int)(8 * density);
        for (TextView d : dots) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) d.getLayoutParams();
            if (mlp == null) mlp = new ViewGroup.MarginLayoutParams(dotSize, dotSize);
            mlp.width = dotSize; mlp.height = dotSize;
            mlp.setMargins(dotMargin, dotMargin, dotMargin, dotMargin);
            d.setLayoutParams(mlp);
        }

        // Appends the pressed button's label, so each digit key's text must be exactly its digit.
        View.OnClickListener numberClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button) v;
                String d = b.getText().toString();
                String cur = pinInput.getText().toString();
                // Once six digits are present, further presses are ignored until the input is
                // cleared.
                if (cur.length() < 6) {
                    String next = cur + d;
                    pinInput.setText(next);
                    updateDots(next.length());
                    // Reaching six digits submits automatically, without the enter key.
                    if (next.length() == 6) submitPin(next);
                }
            }
        };

        int[] numKeys = new int[]{R.id.key_1,R.id.key_2,R.id.key_3,R.id.key_4,R.id.key_5,R.id.key_6,R.id.key_7,R.id.key_8,R.id.key_9,R.id.key_0};
        for (int id : numKeys) {
            Button b = findViewById(id);
            if (b == null) {
                continue;
            }
            b.setOnClickListener(numberClick);
            // Grows the focused key by 8% so D-pad focus is visible, and restores it when focus
            // leaves.
            b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    float scale = hasFocus ? 1.08f : 1.0f;
                    v.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
                }
            });
        }

        // Clears the typed digits and empties every dot.
        findViewById(R.id.key_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinInput.setText("");
                updateDots(0);
            }
        });
        Button enterKey = findViewById(R.id.key_enter);
        enterKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enter submits whatever length has been typed, so a PIN shorter than six digits
                // is also sent. Only an empty one is rejected inside submitPin.
                String pin = pinInput.getText().toString().trim();
                submitPin(pin);
            }
        });
        enterKey.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float scale = hasFocus ? 1.08f : 1.0f;
                v.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
            }
        });

        // initial focus on first key
        findViewById(R.id.key_1).requestFocus();
    }

    /**
     * Fills the first `filled` dots and empties the rest. A value of 0 empties all six, and 6 or
     * more fills all six.
     */
    private void updateDots(int filled) {
        for (int i = 0; i < dots.length; i++) {
            if (i < filled) {
                dots[i].setBackgroundResource(R.drawable.filled_dot);
            } else {
                dots[i].setBackgroundResource(R.drawable.unfilled_dot);
            }
        }
    }

	private void showLoader(boolean show) {
		if (pinLoader == null) return;
		pinLoader.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * An empty or null message hides the view. A non-empty one shows it in red when isError is set
	 * and in green otherwise.
	 */
	private void showMessage(String message, boolean isError) {
		if (pinMessage == null) return;
		pinMessage.setText(message != null ? message : "");
		pinMessage.setTextColor(isError ? 0xFFFF6B6B : 0xFF00FFB4); // reddish for error, green for success
		pinMessage.setVisibility(message != null && message.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Validates the PIN, persists it with a device id, and starts an asynchronous registration
	 * whose callback drives the next screen.
	 */
	private void submitPin(final String pin) {
		if (pin == null || pin.length() < 1) {
			showMessage("Please enter PIN", true);
			return;
		}
		// The loader shows while a registration is in flight; a second submit then is ignored.
		if (pinLoader != null && pinLoader.getVisibility() == View.VISIBLE) return;

		final SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// The PIN is saved before the request, so it stays stored even when registration fails.
		prefs.edit().putString("saved_pin", pin).apply();

		// device id: ANDROID_ID, falling back to the stored id, then to a random UUID
		String devUuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Without an ANDROID_ID, the id stored by an earlier submit is reused, so the device keeps
		// one id.
		if (devUuid == null || devUuid.length() == 0) devUuid = prefs.getString("device_uuid", null);
		if (devUuid == null || devUuid.length() == 0) devUuid = java.util.UUID.randomUUID().toString();
		// The chosen id is written back on each submit, which is what lets the fallback above find
		// it next time.
		prefs.edit().putString("device_uuid", devUuid).apply();

		// device model and meta
		String model = Build.MANUFACTURER + " " + Build.MODEL;
		android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
		String resolution = dm.widthPixels + "x" + dm.heightPixels;
		// Meta carries the OS release string and the screen size in pixels, for example
		// "1920x1080".
		RegisterRequest.Meta meta = new RegisterRequest.Meta(Build.VERSION.RELEASE, resolution);

		final RegisterRequest req = new RegisterRequest(pin, devUuid, model, meta);
		final ApiService api = ApiClient.getClient().create(ApiService.class);
		Call<RegisterResponse> call = api.registerDevice(req);
		// Must run before the request returns, because the visibility check above relies on the
		// loader being visible.
		showLoader(true);
		showMessage("", false);
		// Retrofit on Android delivers these callbacks on the main thread, so they update views
		// directly.
		call.enqueue(new Callback<RegisterResponse>() {
			@Override
			public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
				showLoader(false);
				// An HTTP error status or a missing body both take this path. Other server
				// rejections arrive as status false below.
				if (!response.isSuccessful() || response.body() == null) {
					String errMsg = "Server error";
					try {
						if (response.errorBody() != null) {
							// Builds the message from the error JSON.
							// {"errors":{"pin":["Invalid.","Expired."]}} becomes "Invalid.
							// Expired.", and {"message":"Bad"} becomes "Bad". Unparsable text
							// leaves "Server error".
							String s = response.errorBody().string();
							if (s != null && s.length() > 0) {
								JSONObject j = new JSONObject(s);
								if (j.has("errors")) {
									JSONObject errors = j.optJSONObject("errors");
									StringBuilder sb = new StringBuilder();
									if (errors != null) {
										Iterator<String> it = errors.keys();
										while (it.hasNext()) {
											String k = it.next();
											org.json.JSONArray arr = errors.optJSONArray(k);
											if (arr != null) {
												for (int i = 0; i < arr.length(); i++) {
													if (sb.length() > 0) sb.append(" ");
													sb.append(arr.optString(i));
												}
											}
										}
									}
									if (sb.length() > 0) errMsg = sb.toString();
								} else if (j.has("message")) {
									errMsg = j.optString("message");
								}
							}
						}
					} catch (Exception e) {
						// ignore and use default
					}
					showMessage(errMsg, true);
					showFailureAndClear();
					return;
				}
				RegisterResponse rresp = response.body();
				// A successful HTTP reply can still reject the PIN through status false. That
				// shows the server message, or "Invalid PIN" if it has none.
				if (!rresp.status) {
					showMessage(rresp.message != null ? rresp.message : "Invalid PIN", true);
					showFailureAndClear();
					return;
				}
				// An empty or missing token leaves any previously stored token in place.
				if (rresp.token != null && rresp.token.length() > 0) {
					prefs.edit().putString("device_token", rresp.token).apply();
				}
				// WelcomeActivity receives the verified flag, false when it is null, and the
				// server message, or an empty string if null. This screen then closes.
				Intent intent = new Intent(PinSetupActivity.this, WelcomeActivity.class);
				intent.putExtra("is_verified", rresp.is_verified != null && rresp.is_verified);
				intent.putExtra("message", rresp.message != null ? rresp.message : "");
				startActivity(intent);
				finish();
			}

			@Override
			public void onFailure(Call<RegisterResponse> call, Throwable t) {
				showLoader(false);
				// The message includes the throwable's message text, such as a timeout or DNS
				// failure.
				showMessage("Network error: " + t.getMessage(), true);
				showFailureAndClear();
			}
		});
	}

	/**
	 * Handles a registration body in the same way as onResponse, except that a verified device
	 * goes to showSuccessAndProceed. An unverified one replays the confirmation animation and
	 * resets the keypad for another entry.
	 */
	private void handleRegisterSuccess(RegisterResponse body, final String pin) {
		if (body == null) {
			showMessage("Empty response", true);
			showFailureAndClear();
			return;
		}
		// Shows the server message in green first. A status of false then replaces it with the red
		// text below.
		showMessage(body.message != null ? body.message : "", false);
		if (!body.status) {
			showMessage(body.message != null ? body.message : "Invalid response", true);
			showFailureAndClear();
			return;
		}
		// store token if present
		if (body.token != null && body.token.length() > 0) {
			SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
			prefs.edit().putString("device_token", body.token).apply();
		}
		if (body.is_verified != null && body.is_verified) {
			showSuccessAndProceed();
		} else {
			// animate the confirmation and clear input for re-entry
			pinConfirm.setScaleX(0.8f);
			pinConfirm.setScaleY(0.8f);
			pinConfirm.setAlpha(0f);
			pinConfirm.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(350).start();
			pinInput.setText("");
			updateDots(0);
			findViewById(R.id.key_1).requestFocus();
		}
	}

	/**
	 * Pops the confirmation in over 350 ms and waits 300 ms more before opening
	 * MainPlayerActivity, which is named by a string rather than a class literal. It then finishes
	 * this screen.
	 */
	private void showSuccessAndProceed() {
		pinConfirm.setVisibility(View.VISIBLE);
		pinConfirm.setScaleX(0.6f);
		pinConfirm.setScaleY(0.6f);
		pinConfirm.setAlpha(0f);
		pinConfirm.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(350).setListener(new android.animation.AnimatorListenerAdapter(){
			public void onAnimationEnd(android.animation.Animator a){
				pinConfirm.postDelayed(new Runnable(){
					@Override
					public void run(){
						Intent i = new Intent();
						i.setClassName(PinSetupActivity.this, "com.miroza.iptv.screens.MainPlayerActivity");
						startActivity(i);
						finish();
					}
				}, 300);
			}
		}).start();
	}

	/**
	 * Shakes the mask and then resets the keypad. Each 40px sweep takes 60 ms and repeats five
	 * times in reverse, so the shake runs 6×60 = 360 ms. The 380 ms delay clears the input just
	 * after it ends.
	 */
	private void showFailureAndClear() {
		final View mask = findViewById(R.id.pin_mask);
		// simple shake animation
		android.view.animation.Animation shake = new android.view.animation.TranslateAnimation(-20,20,0,0);
		shake.setDuration(60);
		shake.setRepeatMode(android.view.animation.Animation.REVERSE);
		shake.setRepeatCount(5);
		mask.startAnimation(shake);
		mask.postDelayed(new Runnable(){
			@Override
			public void run(){
				pinInput.setText("");
				updateDots(0);
				findViewById(R.id.key_1).requestFocus();
			}
		}, 380);
	}
}
