/*
 * Exercises the PIN keypad screen by clicking its digit, clear and enter keys, then reading the
 * PIN field, the six dot backgrounds, the message line, the recorded register request and
 * "app_prefs". Register replies come from TestServer, and the tests wait on the main looper for
 * the screen to react to them.
 */
package com.miroza.iptv.screens;

import static com.miroza.iptv.TestServer.reply;
import static com.miroza.iptv.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miroza.iptv.R;
import com.miroza.iptv.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinSetupActivityTest {
    /**
     * Dot colours the screen must set, compared as exact ARGB ints.
     */
    private static final int FILLED = 0xFF00E6A7;
    private static final int UNFILLED = 0xFF4A5568;
    private PinSetupActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        activity = Robolectric.setupActivity(PinSetupActivity.class);
    }

    private void press(String keys) {
        // Indexed by digit, so c - '0' maps '7' to key_7; keys may hold only the characters 0 to
        // 9.
        int[] digitKeys = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
                R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
        for (char c : keys.toCharArray()) activity.findViewById(digitKeys[c - '0']).performClick();
    }

    private String pin() {
        return ((EditText) activity.findViewById(R.id.pin_input)).getText().toString();
    }

    private int dotColor(int id) {
        // The cast requires the background to be a GradientDrawable, and its default colour is
        // what the dot shows.
        return ((GradientDrawable) activity.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    private TextView message() {
        return activity.findViewById(R.id.pin_message);
    }

    @Test
    public void digitKeysFillTheDotsAndClearEmptiesThem() {
        press("42");
        assertEquals("42", pin());
        // Two digits fill dots one and two and leave dot three unfilled.
        assertEquals(FILLED, dotColor(R.id.dot2));
        assertEquals(UNFILLED, dotColor(R.id.dot3));
        activity.findViewById(R.id.key_clear).performClick();
        assertEquals("", pin());
        assertEquals(UNFILLED, dotColor(R.id.dot1));
    }

    @Test
    public void enterWithNothingTypedAsksForThePin() throws Exception {
        activity.findViewById(R.id.key_enter).performClick();
        assertEquals("Please enter PIN", message().getText().toString());
        assertEquals(View.VISIBLE, message().getVisibility());
        // Gives a background register call time to reach the server before checking that none
        // arrived.
        Thread.sleep(200);
        assertTrue(TestServer.REQUESTS.isEmpty());
    }

    @Test
    public void sixthDigitRegistersTheDeviceAndOpensWelcome() throws Exception {
        reply("/api/device/register", 200,
                "{\"status\":true,\"message\":\"Registered\",\"token\":\"tok-9\",\"is_verified\":false}");
        // There is no enter press here: the sixth digit alone must send the request.
        press("123456");
        Intent welcome = TestServer.nextStarted(activity);

        JSONObject body = new JSONObject(TestServer.REQUESTS.get(0).getBody().readUtf8());
        SharedPreferences prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        assertEquals("POST", TestServer.REQUESTS.get(0).getMethod());
        assertEquals("123456", body.getString("pin"));
        // The posted device id must be the same one the screen keeps in app_prefs.
        assertEquals(prefs.getString("device_uuid", null), body.getString("device_uuid"));
        assertTrue(body.getString("device_model").length() > 0);
        // Resolution must be width x height in digits, for example 1920x1080.
        assertTrue(body.getJSONObject("meta").getString("resolution").matches("\\d+x\\d+"));
        assertEquals("tok-9", prefs.getString("device_token", null));

        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(false, welcome.getBooleanExtra("is_verified", true));
        assertEquals("Registered", welcome.getStringExtra("message"));
        // The PIN screen must finish after starting Welcome.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPinShowsTheServersMessageAndClearsThePin() throws Exception {
        reply("/api/device/register", 200, "{\"status\":false,\"message\":\"Invalid PIN\"}");
        press("123456");
        // The cleared PIN marks that the refusal was handled, so the message and colour are
        // checked after it.
        waitFor(() -> pin().isEmpty());
        assertEquals("Invalid PIN", message().getText().toString());
        assertEquals(0xFFFF6B6B, message().getCurrentTextColor());
        assertEquals(UNFILLED, dotColor(R.id.dot6));
        // A refused PIN stores no token.
        assertNull(activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("device_token", null));
    }

    @Test
    public void rejectedRequestJoinsTheErrorArrays() throws Exception {
        reply("/api/device/register", 422,
                "{\"message\":\"Invalid\",\"errors\":{\"pin\":[\"PIN must be 6 digits.\",\"PIN is numeric.\"]}}");
        // Only two digits and then enter: the screen still posts them, and the server's 422 is
        // what refuses them.
        press("12");
        activity.findViewById(R.id.key_enter).performClick();
        waitFor(() -> message().getText().length() > 0 && pin().isEmpty());
        // Every entry of errors.pin is shown, joined by one space in array order; the top-level
        // message Invalid is not shown.
        assertEquals("PIN must be 6 digits. PIN is numeric.", message().getText().toString());
        assertEquals("12", new JSONObject(TestServer.REQUESTS.get(0).getBody().readUtf8()).getString("pin"));
    }
}
