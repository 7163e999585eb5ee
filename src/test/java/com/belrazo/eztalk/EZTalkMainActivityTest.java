package com.belrazo.eztalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrazo.eztalk.common.util.Multi_Dex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.common.ChatCommonHelper;
import standin.Device;
import standin.Servers;
import standin.ShadowPlayServices;

/** The main screen and the jobs of its four tabs, from a user logged in by password and PIN set-up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class EZTalkMainActivityTest {
    private Device device;
    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();

    /** Alice logs in by password and PIN set-up, against the seed with these top-level entries replaced. */
    private void start(String seedChanges) throws Exception {
        Multi_Dex.needRoomListRefresh = false;
        ChatCommonHelper.chatController = null;
        Servers.startFresh(seedChanges);
        device = new Device(null, new PrintStream(screen, true));
        device.boot();
        device.logIn("alice", "alice123", "1234");
        device.pump(2000);
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
    }

    private static List<String> rows(Fragment tab, String listId) {
        ViewGroup list = tab.getView().findViewById(tab.getResources().getIdentifier(listId, "id", tab.getContext().getPackageName()));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i))).append('|');
        return s.toString();
    }

    /** The index among the laid-out rows of the first row holding text. */
    private static int rowOf(Fragment tab, String listId, String text) {
        List<String> rows = rows(tab, listId);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        throw new AssertionError(text + " not in " + rows);
    }

    private String dialogText() {
        return ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_content)).getText().toString();
    }

    private Intent chatIntent() {
        Activity top = device.top();
        assertEquals(EZTalkChatMainActivity.class, top.getClass());
        return top.getIntent();
    }

    @Test
    public void organisationBrowsesUpAndDownAndChatsWithADepartment() throws Exception {
        start("{}");
        device.command("click btn_tab_organ");
        assertEquals(2, ChatCommonHelper.getPrefInt(device.top(), "last_tap_position", 0));
        assertTrue(rows(Multi_Dex.deptListFragment, "lv_organ_dept").get(0).contains("Sales"));
        device.command("row lv_organ_dept 1");                  // Engineering
        assertTrue(rows(Multi_Dex.deptListFragment, "lv_organ_dept").get(0).contains("Carol Park"));
        device.command("row hsv_organ_navigation 0");           // breadcrumb: back to the top
        assertTrue(rows(Multi_Dex.deptListFragment, "lv_organ_dept").get(1).contains("Engineering"));
        device.command("row lv_organ_dept 0");                  // Sales
        device.command("back");                                 // Back goes up first
        assertTrue(Multi_Dex.deptListFragment.hasSubDepts() == false);
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
        device.command("row lv_organ_dept 0");
        device.command("row lv_organ_dept 1");                  // Bob's card
        assertEquals("bob@belrazo", device.top().getIntent().getStringExtra("UserID"));
        device.command("back");
        device.command("click ll_organ_info_chat");             // the whole department (Alice, Bob)
        Intent chat = chatIntent();
        assertEquals(1, chat.getIntExtra("chatMode", 0));
        assertEquals("D110", chat.getStringExtra("deptid"));
    }

    @Test
    public void groupsSearchChatAndRemove() throws Exception {
        start("{}");
        device.command("click profile_parent");
        assertEquals(EZTalkUserInfoActivity.class, device.top().getClass());
        device.command("back");
        device.command("menu actionbar_search");
        device.command("type et_search bob");
        assertEquals(2, rows(Multi_Dex.groupListFragment, "elv_groupList").size());
        assertTrue(rows(Multi_Dex.groupListFragment, "elv_groupList").get(1).contains("Bob Lee"));
        device.command("menu actionbar_search");
        assertTrue(rows(Multi_Dex.groupListFragment, "elv_groupList").get(2).contains("Project team"));
        device.command("longrow elv_groupList 2");
        device.command("row select_dialog_listview 1");         // chat with the group: a new group room
        Intent chat = chatIntent();
        assertEquals(1, chat.getIntExtra("chatMode", 0));
        assertEquals(2, chat.getIntExtra("roomType", 0));
        device.command("back");
        device.command("longrow elv_groupList 2");
        device.command("row select_dialog_listview 2");         // remove, confirm
        device.command("dialog positive");
        device.command("click dialog_confirm_ok");
        device.pump(1500);
        assertFalse(rows(Multi_Dex.groupListFragment, "elv_groupList").toString().contains("Project team"));
    }

    @Test
    public void roomsOpenEditPinAndBadge() throws Exception {
        start("{}");
        device.command("click btn_tab_room");
        TextView badge = device.top().findViewById(R.id.tv_tab_badge);
        assertEquals("1", badge.getText().toString());
        assertTrue(rows(Multi_Dex.roomListFragment, "lv_RoomList").get(0).contains("Sales weekly"));
        device.command("menu actionbar_room_mod");              // edit mode shows the leave buttons
        assertTrue(rows(Multi_Dex.roomListFragment, "lv_RoomList").get(1).contains("Leave"));
        device.command("menu actionbar_room_mod");
        device.command("longrow lv_RoomList 0");
        device.command("row select_dialog_listview 1");         // pin
        device.command("longrow lv_RoomList 0");
        ListView options = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(device.top().getResources().getIdentifier("select_dialog_listview", "id", "android"));
        assertEquals("Unpin from top", texts(options.getChildAt(1)).replace("|", ""));
        device.command("back");
        device.command("row lv_RoomList 1");                    // Bob's 1:1 room
        Intent chat = chatIntent();
        assertEquals(2, chat.getIntExtra("chatMode", 0));
        assertEquals(1, chat.getIntExtra("roomType", 0));
    }

    @Test
    public void settingsChangesThePinOnlyWithTheRightOneAndLogsOut() throws Exception {
        start("{}");
        device.command("click btn_tab_setting");
        device.command("type et_setting_original_pin 9999");
        device.command("type et_setting_change_pin 5678");
        device.command("type et_setting_change_repin 5678");
        device.command("click btn_setting_pinnumber_change");
        device.command("click dialog_confirm_ok");
        assertEquals("1234", ChatCommonHelper.getPref(device.top(), "LoginPinNumber", ""));
        device.command("type et_setting_original_pin 1234");
        device.command("type et_setting_change_pin 5678");
        device.command("type et_setting_change_repin 5678");
        device.command("click btn_setting_pinnumber_change");
        device.command("click dialog_confirm_ok");
        assertEquals("5678", ChatCommonHelper.getPref(device.top(), "LoginPinNumber", ""));
        device.command("click btn_setting_logout");
        device.command("dialog positive");
        device.pump(2000);
        assertEquals(EZTalkLoginActivity.class, device.top().getClass());
        assertEquals("", ChatCommonHelper.getPref(device.top(), "loginToken", ""));
        // the room tab's receiver went with the main screen
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : org.robolectric.Shadows.shadowOf(device.top().getApplication()).getRegisteredReceivers()) {
            assertFalse(w.broadcastReceiver.getClass().getName().endsWith("RoomListNotiReceiver"));
        }
    }

    @Test
    public void settingsPushStaysOffWhenTheAccountsPermissionIsDenied() throws Exception {
        start("{}");
        device.command("click btn_tab_setting");
        device.command("click toggle_push");                    // off
        android.widget.ToggleButton push = device.top().findViewById(R.id.toggle_push);
        org.robolectric.Shadows.shadowOf(device.top().getApplication()).denyPermissions(android.Manifest.permission.GET_ACCOUNTS);
        push.performClick();                                    // on: the permission is asked ...
        device.top().onRequestPermissionsResult(999, new String[]{android.Manifest.permission.GET_ACCOUNTS},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});   // ... and denied
        assertFalse(push.isChecked());
        assertFalse(ChatCommonHelper.getPref(device.top(), "pushenable", true));
    }

    @Test
    public void groupsShowAMemberWithAStatusOfNoKnownColour() throws Exception {
        JSONArray users = new JSONObject(new String(Files.readAllBytes(Servers.seedFile()), "UTF-8")).getJSONArray("users");
        users.getJSONObject(2).put("status", "7");              // Carol, in the favourites
        start(new JSONObject().put("users", users).toString());
        assertTrue(rows(Multi_Dex.groupListFragment, "elv_groupList").get(1).contains("Carol Park"));
    }

    @Test
    public void groupsRefreshOneAtATime() throws Exception {
        start("{}");
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long tasks = pool.getTaskCount();
        // three status changes of other users come while the first refresh runs
        for (int i = 0; i < 3; i++) device.top().sendBroadcast(new Intent("GROUP_LIST_REFRESH"));
        device.pump(2000);
        assertEquals(tasks + 1, pool.getTaskCount());
    }

    @Test
    public void groupsChatRefusesOver300MembersAndOpensMemoAndOneToOne() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Servers.seedFile()), "UTF-8"));
        JSONArray everyone = new JSONArray();
        for (int i = 0; i < 300; i++) {
            seed.getJSONArray("users").put(new JSONObject().put("userid", "u" + i).put("password", "x").put("name", "User " + i)
                    .put("deptid", "D120").put("position", "Staff").put("email", "").put("mobile", "").put("tel", ""));
            everyone.put("u" + i);
        }
        seed.getJSONArray("groups").put(new JSONObject().put("groupid", "G3").put("ownerid", "alice").put("title", "Just Bob").put("members", new JSONArray().put("bob")))
                .put(new JSONObject().put("groupid", "G4").put("ownerid", "alice").put("title", "Just me").put("members", new JSONArray().put("alice")))
                .put(new JSONObject().put("groupid", "G5").put("ownerid", "alice").put("title", "Everyone").put("members", everyone));
        start(new JSONObject().put("users", seed.getJSONArray("users")).put("groups", seed.getJSONArray("groups")).toString());
        device.command("longrow elv_groupList " + rowOf(Multi_Dex.groupListFragment, "elv_groupList", "Everyone"));
        device.command("row select_dialog_listview 1");         // 300 members: refused
        assertTrue(dialogText().contains("300"));
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
        device.command("dialog positive");
        device.command("longrow elv_groupList " + rowOf(Multi_Dex.groupListFragment, "elv_groupList", "Just Bob"));
        device.command("row select_dialog_listview 1");         // one other member: the existing 1:1 room
        assertEquals("R1", chatIntent().getStringExtra("chatRoomId"));
        device.command("back");
        device.command("menu actionbar_search");
        device.command("type et_search alice");                 // only "Just me" holds Alice
        device.command("longrow elv_groupList 0");
        device.command("row select_dialog_listview 1");         // oneself: a new memo room
        Intent memo = chatIntent();
        assertEquals(1, memo.getIntExtra("chatMode", 0));
        assertEquals(0, memo.getIntExtra("roomType", -1));
        device.command("back");
        device.command("menu btn_cloudgroupware");              // the companion app is not installed: its store page
        assertTrue(screen.toString().contains("market://details?id=com.belrazo.cloudgroupware"));
    }

    @Test
    public void roomsRefreshAfterResyncNewChatSettingsAndLeave() throws Exception {
        start("{}");
        // the room is renamed from Alice's other device
        OtherScreensBase.api("Room/SetRoomTitle", new JSONObject().put("userid", app.util.StringCodec.encode("alice")).put("roomid", "R2")
                .put("title", "Weekly sync").put("ltoken", ChatCommonHelper.getPref(device.top(), "loginToken", "")));
        device.command("click btn_tab_setting");
        device.command("click btn_setting_asyn");
        device.command("dialog positive");
        device.pump(3000);
        assertTrue(Multi_Dex.needRoomListRefresh);              // set by the settings tab ...
        device.command("click btn_tab_room");
        device.pump(1500);
        assertFalse(Multi_Dex.needRoomListRefresh);             // ... consumed by the room tab's refresh
        int room = rowOf(Multi_Dex.roomListFragment, "lv_RoomList", "Weekly sync");
        device.command("menu actionbar_room_add");              // new chat: Carol from the member picker
        device.command("row lv_organ_dept 1");
        device.command("row lv_organ_dept 0");                  // Carol Park
        device.command("click ll_navi_create");
        Intent chat = chatIntent();
        assertEquals(1, chat.getIntExtra("chatMode", 0));
        assertEquals(1, chat.getIntExtra("roomType", 0));
        device.command("back");
        device.command("longrow lv_RoomList " + room);
        device.command("row select_dialog_listview 2");         // room settings
        assertEquals("R2", device.top().getIntent().getStringExtra("RoomID"));
        device.command("back");
        device.command("longrow lv_RoomList " + rowOf(Multi_Dex.roomListFragment, "lv_RoomList", "Weekly sync"));
        device.command("row select_dialog_listview 3");         // leave, confirm
        device.command("dialog positive");
        device.pump(1500);
        assertFalse(rows(Multi_Dex.roomListFragment, "lv_RoomList").toString().contains("Weekly sync"));
    }

    @Test
    public void settingsSwitchesBuildInfoUpdateAndLanguage() throws Exception {
        start("{\"version\":{\"appVer\":\"2.1.0\",\"build\":180,\"minBuild\":100}}");
        device.command("click btn_tab_setting");
        device.command("click toggle_lack");
        device.command("click toggle_finger");
        assertTrue(ChatCommonHelper.getPref(device.top(), "lockenable", false));
        assertTrue(ChatCommonHelper.getPref(device.top(), "fingerenable", false));
        for (int i = 0; i < 11; i++) device.command("click version_parent");
        TextView version = device.top().findViewById(R.id.tv_version);
        assertTrue(version.getText().toString().endsWith("VC 180 | DB 13"));
        device.command("click btn_setting_version_update");     // the server's 2.1.0 is newer than 2.0.22
        device.command("dialog positive");
        assertTrue(screen.toString().contains("market://details?id=com.belrazo.eztalk"));
        device.command("click radio_lang_ko");
        device.command("dialog negative");
        assertTrue(((android.widget.RadioButton) device.top().findViewById(R.id.radio_lang_en)).isChecked());
        device.command("click radio_lang_ko");
        device.command("dialog positive");                      // fetched again, restarted from the splash
        device.pump(6000);
        assertEquals(EZTalkPinLoginActivity.class, device.top().getClass());   // the app lock is on
        device.command("finger ok");                            // ... and biometric unlock
        assertEquals(EZTalkMainActivity.class, device.awaitActivity(EZTalkMainActivity.class, 5000).getClass());
        assertEquals(1, ChatCommonHelper.getPrefInt(device.top(), "userLang", 0));
        assertEquals("설정", ((TextView) device.top().findViewById(R.id.btn_tab_setting)).getText().toString());
    }
}
