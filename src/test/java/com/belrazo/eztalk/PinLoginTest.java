/*
 * Drives PIN set-up and the PIN, fingerprint and go-to-login paths of the lock screen against a
 * server that accepts the saved token and this device. setUp clears the static user id, boots a
 * Device and seeds the server with one token and one device entry keyed to the emulated
 * ANDROID_ID. It then writes the matching session into default shared preferences. Each test adds
 * the lock keys it needs ("LoginPinNumber", "lockenable", "fingerenable") before launching the
 * splash, drives screens with Device text commands and inspects device.top().
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import app.chat.common.UserSession;
import standin.Device;
import standin.Servers;
import standin.ShadowPlayServices;

/** PIN set-up after a password login, and unlocking with the PIN or a fingerprint after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class PinLoginTest {
    private Device device;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // UserSession fields are static, so clearing the id first keeps a value set before this
        // test from deciding the route.
        UserSession.userId = null;
        device = new Device(null, new PrintStream(System.out));
        device.boot();
        // The id comes from the same secure setting the app reads, so the server's device entry
        // and the saved "deviceID" agree. With any other id the not-registered dialog appears
        // instead, as SessionGuardTest shows.
        String deviceId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // alice logged in on this phone earlier: the server knows her token and this device
        Servers.startFresh("{\"tokens\":{\"alice\":\"tok1\"},\"devices\":{\"alice\":\"" + deviceId + "\"}}");
        // commit() writes synchronously, so every key is stored before any activity launched below
        // reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("curUserId", "alice@belrazo").putString("curCompId", "belrazo").putString("loginToken", "tok1")
                .putString("deviceID", deviceId).putString("registration_id", "NOTOKEN").commit();
    }

    /**
     * Fails unless a dialog is showing, then dismisses it after reading, so a later call fails
     * unless a new dialog appeared in between.
     */
    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.dialog_confirm_content)).getText().toString();
        dialog.dismiss();
        return text;
    }

    /**
     * Reads one of the two PIN fields on the top activity, using the resource id held by the View
     * enum.
     */
    private String text(View id) {
        return ((TextView) device.top().findViewById(id.id)).getText().toString();
    }

    /**
     * Because this enum is named View, android.view.View has to be written out in full elsewhere
     * in the class.
     */
    private enum View {
        PIN(R.id.et_pininput_id), REPIN(R.id.et_pininput_reid);
        final int id;

        View(int id) {
            this.id = id;
        }
    }

    /**
     * Follows the set-up screen's checks in order. "12" is too short and gives not_input_pin;
     * "1234" with an empty confirmation gives not_input_pin_check. "1243" against "1234" gives
     * not_equal. Two matching "5678" entries open the main screen and store "5678" under
     * "LoginPinNumber".
     */
    @Test
    public void pinSetUpNeedsFourEqualCharacters() throws Exception {
        // Set by hand because this screen is launched on its own, without the password login that
        // fills the session.
        UserSession.userId = "alice@belrazo"; // as the password login leaves it
        UserSession.compId = "belrazo";
        device.launch(EZTalkPinLoginInputActivity.class.getName(), null);
        device.command("type et_pininput_id 12");
        device.command("click btn_pininput_login");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pinInput_not_input_pin), dialogText());
        device.command("type et_pininput_id 1234");
        device.command("click btn_pininput_login");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pinInput_not_input_pin_check), dialogText());
        device.command("type et_pininput_reid 1243");
        device.command("click btn_pininput_login");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pinInput_not_equal), dialogText());
        // A mismatch empties both fields, not just the confirmation.
        assertEquals("", text(View.PIN));
        assertEquals("", text(View.REPIN));
        device.command("type et_pininput_id 5678");
        device.command("type et_pininput_reid 5678");
        device.command("click btn_pininput_login");
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
        assertEquals("5678", prefs.getString("LoginPinNumber", null));
    }

    /**
     * Clicks one pad button per character, building ids such as btn_pinnumber_1 from the digit.
     */
    private void typePin(String pin) throws Exception {
        for (char c : pin.toCharArray()) device.command("click btn_pinnumber_" + c);
    }

    /**
     * With the lock on, the splash opens the PIN pad. "1111" fills four dots and fails: the fourth
     * dot ends unselected with an animation attached, and the pad stays. "1234" then logs in with
     * the saved token.
     */
    @Test
    public void wrongPinShakesAndClearsRightPinLogsInWithTheToken() throws Exception {
        prefs.edit().putString("LoginPinNumber", "1234").putBoolean("lockenable", true).commit();
        device.launch(EZTalkSplashActivity.class.getName(), null);
        assertEquals(EZTalkPinLoginActivity.class, device.top().getClass());
        typePin("1111");
        android.view.View dot = device.top().findViewById(R.id.iv_input_pin4);
        assertFalse(dot.isSelected());
        assertNotNull(dot.getAnimation());
        assertEquals(EZTalkPinLoginActivity.class, device.top().getClass());
        typePin("1234");
        // Gives the token login time to answer and open the main screen before the check.
        device.pump(4000);
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
    }

    /**
     * A second pad is built directly and all four digits are clicked at once, before the check
     * started by the splash has answered; the login must still reach the main screen.
     */
    @Test
    public void pinTypedBeforeTheDeviceCheckAnswersLogsIn() throws Exception {
        prefs.edit().putString("LoginPinNumber", "1234").putBoolean("lockenable", true).commit();
        device.launch(EZTalkSplashActivity.class.getName(), null);
        // the PIN pad shows again (the app comes back), and the PIN is typed at once
        android.app.Activity pin = org.robolectric.Robolectric.buildActivity(EZTalkPinLoginActivity.class).setup().get();
        for (int id : new int[] {R.id.btn_pinnumber_1, R.id.btn_pinnumber_2, R.id.btn_pinnumber_3, R.id.btn_pinnumber_4}) {
            pin.findViewById(id).performClick();
        }
        device.pump(4000);
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
    }

    @Test
    public void goToLoginDropsTheToken() throws Exception {
        prefs.edit().putString("LoginPinNumber", "1234").putBoolean("lockenable", true).commit();
        device.launch(EZTalkSplashActivity.class.getName(), null);
        // The go-to-login button asks for confirmation first; only the positive answer leads on.
        device.command("click btn_pinnumber_gologin");
        device.command("dialog positive");
        assertEquals(EZTalkLoginActivity.class, device.top().getClass());
        // Confirming leaves an empty token, not a missing one, in preferences.
        assertEquals("", prefs.getString("loginToken", null));
    }

    @Test
    public void enrolledFingerUnlocksWhenBiometricsAreOn() throws Exception {
        // "fingerenable" on top of the lock makes the PIN screen raise a BiometricPrompt, and a
        // successful finger logs in like a correct PIN.
        prefs.edit().putString("LoginPinNumber", "1234").putBoolean("lockenable", true).putBoolean("fingerenable", true).commit();
        device.launch(EZTalkSplashActivity.class.getName(), null);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        device.command("finger ok");
        device.pump(4000);
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
    }
}
