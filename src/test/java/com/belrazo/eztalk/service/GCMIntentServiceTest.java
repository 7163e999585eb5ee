/*
 * Delivers chat pushes as broadcasts to a device where the user has already logged in, then checks
 * the notification, the room's badge count and where a tap leads. setUp starts a fresh server,
 * logs in and waits for the main screen. push builds the Device command with a JSON payload for
 * room R1 whose user and company ids are encoded with StringCodec. waitForNotification polls the
 * notification manager for tag "R1", id 0. tearDown resets the socket service's static state for
 * the next test.
 */
package com.belrazo.eztalk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrazo.eztalk.EZTalkChatMainActivity;
import com.belrazo.eztalk.EZTalkMainActivity;
import com.belrazo.eztalk.EZTalkSplashActivity;
import com.belrazo.eztalk.common.util.Multi_Dex;

import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import app.chat.common.ChatCommonHelper;
import app.util.StringCodec;
import standin.Device;
import standin.Servers;
import standin.ShadowPlayServices;

/** Pushes arriving as c2dm RECEIVE broadcasts after Alice has logged in once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class GCMIntentServiceTest {
    private Device device;
    private Context app;

    @Before
    public void setUp() throws Exception {
        Servers.startFresh();
        app = RuntimeEnvironment.getApplication();
        device = new Device(null, new PrintStream(System.out));
        device.boot();
        device.logIn("alice", "alice123", "1234");
        device.pump(3000);
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
    }

    @After
    public void tearDown() {
        SocketIntentService.resetState();
    }

    private static String push(String userId, String msg) {
        // msg is put into the JSON as it is, so it must contain no quote or backslash.
        return "push {\"room_id\":\"R1\",\"seq\":\"3\",\"send_name\":\"Bob Lee\",\"user_id\":\"" + StringCodec.encode(userId)
                + "\",\"comp_id\":\"" + StringCodec.encode("belrazo") + "\",\"msg\":\"" + msg + "\"}";
    }

    /**
     * Checks for the notification, pumps 200 more and repeats until the wall-clock deadline. A
     * null result is how the negative test shows nothing was posted in time.
     */
    private Notification waitForNotification(long ms) throws Exception {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Notification n = nm.getNotification("R1", 0);
            if (n != null) return n;
            device.pump(200);
        }
        return null;
    }

    @Test
    public void pushForClosedAppPostsNotificationThatOpensTheRoom() throws Exception {
        // the user leaves the app (Back twice)
        while (device.top() != null) {
            device.top().finish();
            device.pump(300);
        }
        device.newProcess(); // the process is gone, and with it the tab pages it kept

        device.command(push("bob@belrazo", "Are you there?"));
        Notification n = waitForNotification(8000);
        assertNotNull(n);
        assertEquals("Bob Lee", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you there?", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Bob Lee", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        // The channel id carries a "message_TAG_" prefix, and that channel must exist in the
        // notification manager.
        assertTrue(n.getChannelId().startsWith("message_TAG_"));
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()));
        // The first unread push gives a count of 1, both on the notification and in the stored
        // badge JSON for R1.
        assertEquals(1, n.number);
        assertTrue(ChatCommonHelper.getPref(app, "badge_count_room", "{}").contains("\"R1\":1"));

        // a swipe clears the room's badge
        device.command("swipe-notification 0");
        // A swipe removes the room's key from the badge JSON altogether, not just its count.
        assertFalse(ChatCommonHelper.getPref(app, "badge_count_room", "{}").contains("R1"));

        // the next one, tapped, opens the room through the splash
        device.command(push("bob@belrazo", "Still there?"));
        assertNotNull(waitForNotification(8000));
        device.command("tap-notification 0");
        // The tap goes through the splash before the room opens, hence the long pump.
        device.pump(8000);
        assertEquals(EZTalkChatMainActivity.class, device.top().getClass());
        assertEquals("R1", device.top().getIntent().getStringExtra("chatRoomId"));

        // with the lock off and no new login due, a clicked push opens the room itself
        ChatCommonHelper.putPref(app, "lockenable", false);
        Multi_Dex.needRelogin = false;
        // Runs the click service directly with ROOMID. With the lock off and no relogin due, it
        // starts the chat screen itself instead of the splash.
        Robolectric.buildIntentService(GCMNotificationClickReceiver.class, new Intent().putExtra("ROOMID", "R1")).create().handleIntent();
        assertEquals(EZTalkChatMainActivity.class.getName(), shadowOf((Application) app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownMessagesAndPushesSwitchedOffPostNothing() throws Exception {
        // A push whose sender is the logged-in user posts nothing. With "pushenable" false other
        // senders are muted too, and setting it back to true restores notifications.
        device.command(push("alice@belrazo", "From my other phone"));
        assertNull(waitForNotification(3000));
        ChatCommonHelper.putPref(app, "pushenable", false);
        device.command(push("bob@belrazo", "Muted"));
        assertNull(waitForNotification(3000));
        ChatCommonHelper.putPref(app, "pushenable", true);
        device.command(push("bob@belrazo", "Now on"));
        assertNotNull(waitForNotification(8000));
    }
}
