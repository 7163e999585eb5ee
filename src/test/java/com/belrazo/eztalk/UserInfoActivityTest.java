/*
 * Drives the user card screen in several cases. For another user the card is loaded from the
 * server and stored, and the test exercises the favourite toggle, phone, mail, copy, photo and 1:1
 * chat. For one's own card it changes the status and edits the profile message. Other tests cover
 * a card kept from the database once the server drops the user, closing with RESULT_OK, and
 * reaching a card through the organisation search. The base class supplies the open, text, view,
 * printed, api and userOnServer helpers along with a session whose userId and compId are already
 * set.
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import app.chat.common.UserSession;
import app.db.ChatDatabase;
import standin.ShadowPlayServices;

/** The user card: another user's card and one's own. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class UserInfoActivityTest extends OtherScreensBase {

    @Test
    public void anotherUsersCard() throws Exception {
        String bob = "bob@" + UserSession.compId;
        // Deleting the stored row first shows that the values come from the server's answer; the
        // later database check shows the screen stores them.
        ChatDatabase.getInstance().getWritableDatabase().execSQL("DELETE FROM TBL_USER_MASTER WHERE UserID = ?", new Object[]{bob});
        open(EZTalkUserInfoActivity.class, new Intent().putExtra("UserID", bob).putExtra("OrderBy", "2"));
        // shown from the server's answer, and stored
        assertEquals("Bob Lee", text("tv_title"));
        assertEquals("bob@belrazo.example", text("tv_user_mail"));
        assertTrue(view("tv_title").isShown() && view("tv_user_state").isShown());
        assertEquals("Associate", text("tv_user_position"));
        assertEquals("Bob Lee", ChatDatabase.getInstance().getUserInfo(bob, UserSession.compId).get("DisplayName"));

        // favourite on, then off, on the server
        device.command("click btn_userinfo_favorite");
        // Gives each favourite request time to reach the server before it is read back through
        // favourites().
        device.pump(1500);
        assertTrue(view("btn_userinfo_favorite").isSelected());
        assertTrue(favourites().contains("bob@"));
        device.command("click btn_userinfo_favorite");
        device.pump(1500);
        assertFalse(view("btn_userinfo_favorite").isSelected());
        assertFalse(favourites().contains("bob@"));

        // call, mail
        printed();
        device.command("click tv_user_phone");
        // Discarding the earlier output means this check sees only what the phone click printed.
        assertTrue(printed().contains("android.intent.action.DIAL tel:010-3333-4444"));
        // A mail handler is registered for both SENDTO with a mailto URI and plain SEND, so the
        // mail click finds an app; the click is expected to send ACTION_SEND.
        Intent mailto = new Intent(Intent.ACTION_SENDTO).setData(android.net.Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(device.top().getPackageManager()).addResolveInfoForIntent(mailto, mailApp);
        shadowOf(device.top().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND), mailApp);
        device.command("click tv_user_mail");
        assertTrue(printed().contains("android.intent.action.SEND"));

        // copy on long press
        device.command("long tv_user_tel");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The long press opened a list whose first item copies the office number shown in
        // tv_user_tel.
        ClipboardManager clip = (ClipboardManager) device.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("02-100-1002", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // the photo full screen
        device.command("click list_image");
        // Tapping the photo opens it full screen, and its exit button returns to the card.
        assertEquals(EZTalkImageViewerActivity.class, device.top().getClass());
        device.command("click btn_imageviewer_exit");
        assertEquals(EZTalkUserInfoActivity.class, device.top().getClass());

        // a 1:1 chat: the existing room R1
        device.command("click btn_userinfo_onebychat");
        assertEquals(EZTalkChatMainActivity.class, device.top().getClass());
        // An existing 1:1 room is reused: the chat opens on R1 with chatMode 2.
        assertEquals("R1", device.top().getIntent().getStringExtra("chatRoomId"));
        assertEquals(2, device.top().getIntent().getIntExtra("chatMode", 0));
    }

    @Test
    public void myOwnCard() throws Exception {
        String me = UserSession.userId;
        open(EZTalkUserInfoActivity.class, new Intent().putExtra("UserID", me));
        assertEquals("Hello there", text("tv_userprofile"));

        // my state: meeting, then none
        device.command("click ll_user_state_parent3");
        device.pump(1000);
        // The third status row is "In a meeting" with code "3". A second click clears it back to
        // "0", both in the session static and in the stored user row.
        assertTrue(view("iv_user_state_check3").isSelected());
        assertTrue(view("tv_user_state").isShown());
        assertEquals("In a meeting", text("tv_user_state"));
        assertEquals("3", UserSession.status2);
        assertEquals("3", ChatDatabase.getInstance().getUserInfo(me, UserSession.compId).get("status2"));
        device.command("click ll_user_state_parent3");
        device.pump(1000);
        assertFalse(view("iv_user_state_check3").isSelected());
        assertEquals("0", ChatDatabase.getInstance().getUserInfo(me, UserSession.compId).get("status2"));

        // my profile message, at most 50 characters, saved on the server
        android.app.Activity card = device.top();
        device.command("click btn_userinfo_edit");
        assertEquals(EZTalkUserInfoProfileActivity.class, device.top().getClass());
        // The typed message is 60 characters, so the field keeps the first 50 and the counter
        // shows 50.
        String typed = "Out until Friday. Call my mobile for anything urgent, thanks";
        device.command("type et_userinfo_profile_msg " + typed);
        assertEquals("50", text("tv_userinfo_profile_msgcount"));
        device.command("click tv_complete");
        device.pump(1500);
        assertEquals(EZTalkUserInfoActivity.class, device.top().getClass());
        // The truncated text must agree in four places: the session static, the user-info cache,
        // the card and the server.
        assertEquals(typed.substring(0, 50), UserSession.profile);
        assertEquals(typed.substring(0, 50), com.belrazo.eztalk.common.util.Multi_Dex.userInfoCache.get(me).message_);
        assertEquals(typed.substring(0, 50), text("tv_userprofile"));
        assertEquals(typed.substring(0, 50), userOnServer(me, "message"));

        // a memo to myself: no memo room yet, so one is asked for
        device.command("click btn_userinfo_onebychat");
        assertEquals(EZTalkChatMainActivity.class, device.top().getClass());
        // With no memo room yet, the chat is opened with roomType 0 and chatMode 1, unlike the
        // chatMode 2 of an existing room.
        assertEquals(0, device.top().getIntent().getIntExtra("roomType", -1));
        assertEquals(1, device.top().getIntent().getIntExtra("chatMode", 0));
    }

    @Test
    public void aUserTheServerNoLongerKnowsKeepsTheStoredCard() throws Exception {
        String bob = "bob@" + UserSession.compId;
        // Removing the user from the running server's map makes the card fall back on the row
        // already in the local database.
        standin.Servers.ensureRunning().users.remove(bob);
        open(EZTalkUserInfoActivity.class, new Intent().putExtra("UserID", bob));
        assertEquals("Bob Lee", text("tv_title"));
        assertEquals("bob@belrazo.example", text("tv_user_mail"));
    }

    @Test
    public void closeReturnsOk() throws Exception {
        open(EZTalkUserInfoActivity.class, new Intent().putExtra("UserID", "carol@" + UserSession.compId));
        android.app.Activity card = device.top();
        device.command("click btn_userinfo_exit");
        assertTrue(card.isFinishing());
        // The exit button finishes the card with RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(card).getResultCode());
    }

    @Test
    public void cardFromTheOrganisationSearch() throws Exception {
        device.command("click btn_tab_organ");
        device.command("type et_search Dave");
        device.command("click btn_search");
        assertEquals(EZTalkUserListActivity.class, device.top().getClass());
        // Opens the first search result, which must be the matching user's card.
        device.command("row lv_userlist 0");
        device.pump(1500);
        assertEquals(EZTalkUserInfoActivity.class, device.top().getClass());
        assertEquals("Dave Choi", text("tv_title"));
        assertEquals("dave@belrazo.example", text("tv_user_mail"));
    }

    /** The members of the favourite group G2 on the server. */
    private String favourites() throws Exception {
        // Fetches the user's group-member rows as JSON text and strips, with a regex, every object
        // whose groupid is "G1", leaving the other group's members. The pattern relies on each
        // object holding no nested braces.
        return new org.json.JSONArray(api("GroupMember/GetGroupMemberList", new JSONObject().put("userid", app.util.StringCodec.encode(UserSession.userId)))).toString().replaceAll("\\{[^}]*\"groupid\":\"G1\"[^}]*\\}", "");
    }
}
