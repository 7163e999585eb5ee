/*
 * Checks the session guard on logged-in screens and the text-file web view. Without a session,
 * launching the main screen leaves it, shows the go-login toast and leaves no dialog showing.
 * openMain seeds the server with a token and one registered device id, stores a PIN with the lock
 * unset, and launches the splash so the main screen opens as after a login. Registering another id
 * triggers the not-registered dialog, whose confirm leads to the login. Registering this device's
 * own id lets the web-view test proceed.
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.chat.common.UserSession;
import standin.Device;
import standin.Servers;
import standin.ShadowPlayServices;

/** Logged-in screens (BaseActivity): no session goes to the start, an unregistered device to the login; the web view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class SessionGuardTest {
    private Device device;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        UserSession.userId = null;
        device = new Device(null, new PrintStream(System.out));
        device.boot();
        // Kept in a field so the web-view test can register exactly this device with the server.
        deviceId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("curUserId", "alice@belrazo").putString("curCompId", "belrazo").putString("loginToken", "tok1")
                .putString("deviceID", deviceId).putString("registration_id", "NOTOKEN").commit();
    }

    /**
     * Writes the text as UTF-8 to a new temporary file and returns an intent carrying its path
     * under the web view's file-path extra.
     */
    private Intent webView(String text) throws Exception {
        File file = File.createTempFile("notice", ".txt");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return new Intent().putExtra(EZTalkWebViewActivity.extraFilePath, file.getPath());
    }

    @Test
    public void withoutASessionTheStartOpens() throws Exception {
        Servers.startFresh();
        device.launch(EZTalkMainActivity.class.getName(), null);
        // Passes whether the stack is empty or another screen is on top; either way the main
        // screen did not stay.
        assertTrue(device.top() == null || !(device.top() instanceof EZTalkMainActivity));
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(
                RuntimeEnvironment.getApplication().getString(R.string.common_go_login_not_work)));
        // the closed screen left no dialog behind
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The user reaches the main screen from the launcher, as after a login (app lock off). */
    private void openMain(String registeredDevice) throws Exception {
        // The devices entry holds the given id; anything but the emulated ANDROID_ID leaves this
        // device unregistered.
        Servers.startFresh("{\"tokens\":{\"alice\":\"tok1\"},\"devices\":{\"alice\":\"" + registeredDevice + "\"}}");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LoginPinNumber", "1234").commit();
        device.launch(EZTalkSplashActivity.class.getName(), null);
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
    }

    @Test
    public void anUnregisteredDeviceIsSentToTheLogin() throws Exception {
        openMain("otherphone");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.common_go_login_not_regist),
                ((TextView) dialog.findViewById(R.id.dialog_confirm_content)).getText().toString());
        device.command("dialog positive");
        assertEquals(EZTalkLoginActivity.class, device.top().getClass());
    }

    @Test
    public void theWebViewShowsTheFileEscaped() throws Exception {
        openMain(deviceId);
        device.launch(EZTalkWebViewActivity.class.getName(), webView("first\nsecond #3"));
        assertEquals(EZTalkWebViewActivity.class, device.top().getClass());
        WebView web = device.top().findViewById(R.id.wv_txtviewer);
        String data = shadowOf(web).getLastLoadData().data;
        // The newline becomes "<br />" and "#" becomes "%23". A raw "#" in data given to
        // WebView.loadData would be taken as the start of a fragment and cut the text there.
        assertTrue(data, data.contains("first<br />second %233"));
        // Back closes the web view and returns to the main screen underneath it.
        device.command("back");
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
    }
}
