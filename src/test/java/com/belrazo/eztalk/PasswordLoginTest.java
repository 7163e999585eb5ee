/*
 * Drives the login screen from the splash screen with typed fields and clicks. Each test restarts
 * the servers from their seed, boots a device that prints to standard output and launches the
 * splash screen. The first test waits for the login screen and checks that login reaches PIN input
 * with the company's four users in the local database. The others check the dialogs for missing
 * fields and refused logins, and the confirmation shown when the account is bound to another
 * device.
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.db.ChatDatabase;

import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Device;
import standin.Servers;
import standin.ShadowPlayServices;

/** A seeded user logs in by password from the launcher, is synced and reaches PIN set-up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class PasswordLoginTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        Servers.startFresh();
        device = new Device(null, new PrintStream(System.out));
        device.boot();
        device.launch(EZTalkSplashActivity.class.getName(), null);
    }

    @Test
    public void rightPasswordSyncsAndAsksForAPin() throws Exception {
        // awaitActivity waits up to 20 seconds for the splash screen to hand over to login.
        assertEquals(EZTalkLoginActivity.class, device.awaitActivity(EZTalkLoginActivity.class, 20000).getClass());
        device.command("type et_id alice");
        device.command("type et_pass alice123");
        device.command("type et_compid belrazo");
        device.command("click btn_login");
        assertEquals(EZTalkPinLoginInputActivity.class,
                device.awaitActivity(EZTalkPinLoginInputActivity.class, 30000).getClass());
        // Four belrazo users in the local database show that the sync ran before PIN set-up.
        assertEquals(4, ChatDatabase.getInstance().getUserCount("belrazo"));
    }

    /**
     * Requires a showing dialog and dismisses it after reading, so the next check sees a new one.
     */
    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.dialog_confirm_content)).getText().toString();
        dialog.dismiss();
        return text;
    }

    /**
     * Formats a string resource with arguments, so expected messages match the app's resources.
     */
    private String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void missingFieldsAndRefusedLoginsAreTold() throws Exception {
        // Fields are checked in the order id, password, company id, each with its own message.
        // Only when all three are filled does a login reach the server.
        device.command("click btn_login");
        assertEquals(text(R.string.login_not_input_ID), dialogText());
        device.command("type et_id alice");
        device.command("click btn_login");
        assertEquals(text(R.string.login_not_input_PW), dialogText());
        device.command("type et_pass wrong");
        device.command("click btn_login");
        assertEquals(text(R.string.login_not_input_CoID), dialogText());
        device.command("type et_compid belrazo");
        device.command("click btn_login");
        device.pump(2000);
        // The wrong password is answered with login_error_2 formatted with 1.
        assertEquals(text(R.string.login_error_2, 1), dialogText());
        // dave is refused even with his own password, with login_error_3, and the app stays on the
        // login screen.
        device.command("type et_id dave");
        device.command("type et_pass dave123");
        device.command("click btn_login");
        device.pump(2000);
        assertEquals(text(R.string.login_error_3), dialogText());
        assertEquals(EZTalkLoginActivity.class, device.awaitActivity(EZTalkLoginActivity.class, 20000).getClass());
    }

    @Test
    public void aDeviceRegisteredElsewhereIsReplacedOnYes() throws Exception {
        // Restarts the servers with a seed that binds alice to another device, so login asks
        // whether to replace it. Answering yes continues to PIN input.
        Servers.startFresh("{\"devices\":{\"alice\":\"otherphone\"}}");
        device.command("type et_id alice");
        device.command("type et_pass alice123");
        device.command("type et_compid belrazo");
        device.command("click btn_login");
        device.pump(2000);
        assertEquals(text(R.string.login_try_device_regist_confirm), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_confirm_content)).getText().toString());
        device.command("dialog positive");
        assertEquals(EZTalkPinLoginInputActivity.class,
                device.awaitActivity(EZTalkPinLoginInputActivity.class, 30000).getClass());
    }
}
