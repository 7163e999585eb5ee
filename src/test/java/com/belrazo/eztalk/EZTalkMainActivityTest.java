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

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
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

    @Before
    public void setUp() throws Exception {
        // the tab fragments and the breadcrumb are process-wide statics
        Multi_Dex.profileManager = null;
        Multi_Dex.notificationManager = null;
        Multi_Dex.chatManager = null;
        Multi_Dex.serviceManager = null;
        Multi_Dex.naviItems.clear();
        ChatCommonHelper.chatController = null;
        Servers.startFresh();
        device = new Device(null, new PrintStream(System.out));
        device.boot();
        device.launch(EZTalkSplashActivity.class.getName(), null);
        device.pump(3000);
        device.command("type et_id alice");
        device.command("type et_pass alice123");
        device.command("type et_compid belrazo");
        device.command("click btn_login");
        device.pump(8000);
        device.command("type et_pininput_id 1234");
        device.command("type et_pininput_reid 1234");
        device.command("click btn_pininput_login");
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

    private Intent chatIntent() {
        Activity top = device.top();
        assertEquals(EZTalkChatMainActivity.class, top.getClass());
        return top.getIntent();
    }

    @Test
    public void organisationBrowsesUpAndDownAndChatsWithADepartment() throws Exception {
        device.command("click btn_tab_organ");
        assertEquals(2, ChatCommonHelper.getPrefInt(device.top(), "last_tap_position", 0));
        assertTrue(rows(Multi_Dex.chatManager, "lv_organ_dept").get(0).contains("Sales"));
        device.command("row lv_organ_dept 1");                  // Engineering
        assertTrue(rows(Multi_Dex.chatManager, "lv_organ_dept").get(0).contains("Carol Park"));
        device.command("row hsv_organ_navigation 0");           // breadcrumb: back to the top
        assertTrue(rows(Multi_Dex.chatManager, "lv_organ_dept").get(1).contains("Engineering"));
        device.command("row lv_organ_dept 0");                  // Sales
        device.command("back");                                 // Back goes up first
        assertTrue(Multi_Dex.chatManager.hasSubDepts() == false);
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
        device.command("click profile_parent");
        assertEquals(EZTalkUserInfoActivity.class, device.top().getClass());
        device.command("back");
        device.command("menu actionbar_search");
        device.command("type et_search bob");
        assertEquals(2, rows(Multi_Dex.profileManager, "elv_groupList").size());
        assertTrue(rows(Multi_Dex.profileManager, "elv_groupList").get(1).contains("Bob Lee"));
        device.command("menu actionbar_search");
        assertTrue(rows(Multi_Dex.profileManager, "elv_groupList").get(2).contains("Project team"));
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
        assertFalse(rows(Multi_Dex.profileManager, "elv_groupList").toString().contains("Project team"));
    }

    @Test
    public void roomsOpenEditPinAndBadge() throws Exception {
        device.command("click btn_tab_room");
        TextView badge = device.top().findViewById(R.id.tv_tab_badge);
        assertEquals("1", badge.getText().toString());
        assertTrue(rows(Multi_Dex.notificationManager, "lv_RoomList").get(0).contains("Sales weekly"));
        device.command("menu actionbar_room_mod");              // edit mode shows the leave buttons
        assertTrue(rows(Multi_Dex.notificationManager, "lv_RoomList").get(1).contains("Leave"));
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
    }
}
