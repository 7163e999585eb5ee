/*
 * Follows the launcher's route: a Data Saver check, the server's version info, then the PIN
 * screen, the login or the main screen depending on the saved session and lock. Device prints into
 * an in-memory buffer, so tests can find the intents it reports for screens outside the app, such
 * as the store or system settings. setUp clears the static user id and the splash hold flag so the
 * splash navigates by itself. Each test seeds the server before launching.
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.service.SocketIntentService;

import app.chat.common.UserSession;
import app.socket.SocketCommon;
import standin.Device;
import standin.Servers;
import standin.ShadowPlayServices;

/** The launcher: Data Saver, server info and version check, then PIN, login or the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class SplashRouteTest {
    /**
     * Collects all Device output; tests search its text for intent actions and URIs.
     */
    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private Device device;

    @Before
    public void setUp() throws Exception {
        UserSession.userId = null;
        // Static, so it is reset for every test; left true it would keep the splash from moving
        // on.
        Multi_Dex.holdSplashNavigation = false;
        device = new Device(null, new PrintStream(screen, true));
        device.boot();
    }

    /**
     * Unlike the PIN test's helper this one leaves the dialog open, so the test can answer it with
     * a "dialog" command.
     */
    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialog_confirm_content)).getText().toString();
    }

    @Test
    public void forcedUpdateOpensTheStoreAndEnds() throws Exception {
        // Only minBuild differs from the next test: 200 here makes the update mandatory, while 100
        // there only offers it.
        Servers.startFresh("{\"version\":{\"appVer\":\"2.1.0\",\"build\":300,\"minBuild\":200}}");
        device.launch(EZTalkSplashActivity.class.getName(), null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.splash_update_finish), dialogText());
        device.command("dialog positive");
        // The store intent for the app's package appears in the printed output, and the splash has
        // finished, leaving no activity.
        assertTrue(screen.toString().contains("market://details?id=com.belrazo.eztalk"));
        assertEquals(null, device.top());
    }

    @Test
    public void optionalUpdateCanBeDeclined() throws Exception {
        Servers.startFresh("{\"version\":{\"appVer\":\"2.1.0\",\"build\":300,\"minBuild\":100}}");
        device.launch(EZTalkSplashActivity.class.getName(), null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.splash_update_popup_confirm), dialogText());
        device.command("dialog negative");
        device.pump(1500);
        assertEquals(EZTalkLoginActivity.class, device.top().getClass());
        // Declining still leaves the server's appVer in the static serverVersion.
        assertEquals("2.1.0", Multi_Dex.serverVersion);
    }

    @Test
    public void dataSaverSendsTheUserToItsSettings() throws Exception {
        Servers.startFresh();
        device.command("datasaver on");
        device.launch(EZTalkSplashActivity.class.getName(), null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.splash_datasaver), dialogText());
        // the user leaves and comes back: the popup still holds the splash
        new android.app.Instrumentation().callActivityOnPause(device.top());
        new android.app.Instrumentation().callActivityOnResume(device.top());
        device.pump(1500);
        assertEquals(EZTalkSplashActivity.class, device.top().getClass());
        device.command("dialog positive");
        // Confirming prints the Data Saver settings action and ends the splash.
        assertTrue(screen.toString().contains("IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS"));
        assertEquals(null, device.top());
    }

    @Test
    public void savedSessionGoesToThePinWithTheLockAndToMainWithout() throws Exception {
        Servers.startFresh();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("curUserId", "alice@belrazo").putString("curCompId", "belrazo")
                .putString("loginToken", "t1").putString("LoginPinNumber", "1234").putBoolean("lockenable", true).commit();
        device.launch(EZTalkSplashActivity.class.getName(), null);
        assertEquals(EZTalkPinLoginActivity.class, device.top().getClass());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("lockenable", false).commit();
        device.command("start .EZTalkSplashActivity");
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
    }

    /**
     * Logs in for real and then imitates the process ending, while preferences and databases stay.
     * It resets every public static field of UserSession (0 for ints, null otherwise), clears the
     * user-info cache, the socket and the socket service state, and starts a new Device process.
     * The splash, launched with CLEAR_TASK, must rebuild the session from storage, show the user's
     * display name as the main title and log the socket in with the saved token.
     */
    @Test
    public void restartWithoutTheLockLoadsTheSessionForMain() throws Exception {
        Servers.startFresh();
        device.logIn("alice", "alice123", "1234");
        device.pump(2000);
        // the process ends: its statics go, the preferences and databases stay
        for (Field f : UserSession.class.getFields()) f.set(null, f.getType() == int.class ? 0 : null);
        Multi_Dex.userInfoCache.clear();
        SocketCommon.disconnect();
        SocketIntentService.resetState();
        device.newProcess();
        device.launch(EZTalkSplashActivity.class.getName(), new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        device.pump(3000);
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
        assertEquals("Alice Kim", ((TextView) device.top().findViewById(R.id.tv_title)).getText().toString());
        // the socket login (whose room members give the memo chat its own entry) is sent with the saved token
        assertEquals(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("loginToken", null),
                UserSession.loginName);
    }
}
