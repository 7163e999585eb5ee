/*
 * Drives the group editor, the organisation picker and the user search with the device's command
 * strings, then checks both the screens and what the server reports afterwards. Each test starts
 * logged in as alice through OtherScreensBase, so the groups tab and the server data are those of
 * a fresh seed. The helpers read three things: the entry count of the chosen strip, the text of
 * the latest confirm dialog, and the server's member list for the logged-in user, whose id is
 * encoded with StringCodec before it is sent.
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.Intent;

import app.chat.common.UserSession;
import standin.ShadowPlayServices;

/**
 * The contact-group editor with the member picker and the user search list: a group is created
 * with members picked in the organisation and found by name, checked, and saved on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class GroupControlActivityTest extends OtherScreensBase {

    @Test
    public void createAGroupWithPickedMembers() throws Exception {
        // Opens the editor with mode 1. The steps below assume it starts with an empty name and no
        // members.
        open(EZTalkGroupControlActivity.class, new Intent().putExtra("InentlMode", 1));
        // no title, then no member
        device.command("click ll_navi_create");
        // Saving with an empty name is refused first. The next dialog shows that the name check
        // runs before the member check.
        assertEquals(device.top().getString(R.string.groupControl_request_name), dialogText());
        device.command("click dialog_confirm_ok");
        device.command("type et_groupadd_name Lunch club of the engineers");
        // The typed name is cut to 20 characters: "Lunch club of the en" is the first 20 of the 27
        // typed, and the counter shows that length.
        assertEquals("Lunch club of the en", text("et_groupadd_name"));
        assertEquals("20", text("tv_groupadd_namecount"));
        device.command("click ll_navi_create");
        assertEquals(device.top().getString(R.string.groupControl_request_member), dialogText());
        device.command("click dialog_confirm_ok");

        // the picker: browse the organisation
        device.command("click btn_groupadd_useradd");
        assertEquals(EZTalkSelectDeptActivity.class, device.top().getClass());
        // Row 0 opens a department and the pump lets its member list load. Row 1 of that list then
        // selects one user, so the count reads 1.
        device.command("row lv_organ_dept 0");
        device.pump(1000);
        device.command("row lv_organ_dept 1");
        assertEquals("1", text("tv_organ_select_count"));
        // the whole of Engineering, then one of them unselected from the chosen strip
        device.command("click ll_organ_back");
        device.pump(1000);
        device.command("row lv_organ_dept 1");
        device.pump(1000);
        device.command("click ll_organ_check_all");
        assertEquals("2", text("tv_organ_select_count"));
        assertEquals(3, chosen());
        // Tapping entry 2 of the chosen strip unselects that user, so the strip drops from 3 to 2
        // and the count from 2 to 1.
        device.command("row lvh_organsel_selusers 2");
        assertEquals(2, chosen());
        assertEquals("1", text("tv_organ_select_count"));
        // search by name: the user list in selection mode returns the chosen user
        device.command("type et_search Dave");
        device.command("click btn_search");
        assertEquals(EZTalkUserListActivity.class, device.top().getClass());
        device.command("row lv_userlist 0");
        assertEquals(EZTalkSelectDeptActivity.class, device.top().getClass());
        // If this fails, the message prints the picker's selected users, to show which pick was
        // lost or doubled.
        assertEquals(((EZTalkSelectDeptActivity) device.top()).getSelectedUsers().toString(), 3, chosen());
        // Confirming the picker returns its three users to the editor's member list.
        device.command("click ll_navi_create");
        assertEquals(EZTalkGroupControlActivity.class, device.top().getClass());
        assertEquals(3, ((android.widget.ListView) view("lv_groupadd")).getCount());
        // long press removes a member
        device.command("longrow lv_groupadd 0");
        device.pump(500);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(2, ((android.widget.ListView) view("lv_groupadd")).getCount());
        // With a name and two members the save succeeds. The server's member list must then hold
        // dave and a group id beginning with G10.
        device.command("click ll_navi_create");
        device.pump(1500);
        assertEquals(device.top().getString(R.string.groupControl_add), dialogText());
        String groups = groupsOnServer();
        assertTrue(groups, groups.contains("dave@") && groups.contains("\"groupid\":\"G10"));
    }

    @Test
    public void editAGroupFromTheGroupsTab() throws Exception {
        // No screen is opened, so the test starts on the main screen's groups tab. A long press on
        // group row 2 and the first dialog item open the editor for that group, already filled
        // with its name.
        device.command("longrow elv_groupList 2");
        device.command("row select_dialog_listview 0");            // Edit group
        assertEquals("Project team", text("et_groupadd_name"));
        device.command("type et_groupadd_name Project crew");
        // Member row 1 is removed the same way, by long press and the dialog's first item.
        device.command("longrow lv_groupadd 1");                   // carol: remove
        device.command("row select_dialog_listview 0");
        device.command("click ll_navi_create");
        device.pump(1500);
        // The success dialog reuses the image viewer's download-ok string. After it is confirmed,
        // the editor closes back to the main screen.
        assertEquals(device.top().getString(R.string.ImageViewer_download_ok), dialogText());
        device.command("click dialog_confirm_ok");
        assertEquals(EZTalkMainActivity.class, device.top().getClass());
        // Joins the server's two lists for G1. The title comes from the group list, then each
        // member id from the member list in server order, so the expected string holds the new
        // title and the one remaining member.
        JSONArray groups = new JSONArray(api("Group/GetGroupList", new JSONObject().put("userid", app.util.StringCodec.encode(UserSession.userId))));
        JSONArray members = new JSONArray(groupsOnServer());
        StringBuilder g1 = new StringBuilder();
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("groupid").equals("G1")) g1.append(groups.getJSONObject(i).getString("title"));
        }
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("groupid").equals("G1")) g1.append(" ").append(members.getJSONObject(i).getString("userid"));
        }
        assertEquals("Project crew bob@belrazo", g1.toString());
    }

    /** The member picker of a room's invite: a whole department on and off, then over the room's limit of 300. */
    @Test
    public void pickerKeepsARoomWithinItsLimit() throws Exception {
        // Builds 300 members, the room's limit, and passes them through DataHolder as the picker's
        // pre-selected users.
        java.util.ArrayList<java.util.HashMap<String, String>> members = new java.util.ArrayList<>();
        for (int i = 0; i < 300; i++) {
            java.util.HashMap<String, String> member = new java.util.HashMap<>();
            member.put("UserID", "user" + i + "@belrazo");
            members.add(member);
        }
        open(EZTalkSelectDeptActivity.class, new Intent().putExtra("roomType", 2)
                .putExtra("select_deptlist_request_users", app.chat.DataHolder.store(members)));
        device.command("row lv_organ_dept 0");
        device.pump(1000);
        // Check-all toggles. The first press selects the department's two members; the second
        // clears them and hides the chosen strip.
        device.command("click ll_organ_check_all");
        assertEquals("2", text("tv_organ_select_count"));
        device.command("click ll_organ_check_all");
        assertEquals("0", text("tv_organ_select_count"));
        assertEquals(android.view.View.GONE, view("lvh_organsel_selusers").getVisibility());
        // One more user makes 301. Confirming then shows the limit message with 300, and the
        // picker stays open instead of finishing.
        device.command("row lv_organ_dept 1");                     // bob, the 301st
        device.command("click ll_navi_create");
        assertEquals(device.top().getString(R.string.room_user_max_error, "300"), dialogText());
        assertEquals(EZTalkSelectDeptActivity.class, device.top().getClass());
        assertTrue(!device.top().isFinishing());
    }

    /** A user picked for a new room is still new after the picker is recreated (the phone turned). */
    @Test
    public void pickerKeepsItsPickAcrossARecreate() throws Exception {
        // The picker is built with a controller so that recreate can replay a configuration change
        // on it.
        org.robolectric.android.controller.ActivityController<EZTalkSelectDeptActivity> picker = org.robolectric.Robolectric
                .buildActivity(EZTalkSelectDeptActivity.class, new Intent().putExtra("roomType", 2)).setup();
        android.widget.ListView organ = picker.get().findViewById(R.id.lv_organ_dept);
        // performItemClick takes a position. Position 0 opens Sales, and position 1 in the list
        // that follows picks bob.
        organ.performItemClick(null, 0, 0);                       // Sales
        organ.performItemClick(null, 1, 1);                       // bob
        picker.recreate();
        picker.get().findViewById(R.id.ll_navi_create).performClick();
        // The result extra holds a DataHolder key, so take fetches the stored list. Each HashMap
        // prints as UserID=..., which the check searches for.
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(picker.get()).getResultCode());
        Object users = app.chat.DataHolder.take(org.robolectric.Shadows.shadowOf(picker.get()).getResultIntent()
                .getStringExtra("select_deptlist_request_users"));
        assertTrue(String.valueOf(users), String.valueOf(users).contains("UserID=bob@belrazo"));
    }

    /**
     * Counts the chosen strip's entries through its adapter, not through its visible children.
     */
    private int chosen() {
        return ((android.widget.AdapterView<?>) view("lvh_organsel_selusers")).getAdapter().getCount();
    }

    /**
     * Reads the content text of the most recent dialog, whether or not it is still showing.
     */
    private String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return ((android.widget.TextView) d.findViewById(R.id.dialog_confirm_content)).getText().toString();
    }

    /**
     * Fetches the server's member list for alice, encoding the user id with StringCodec.
     */
    private String groupsOnServer() throws Exception {
        return api("GroupMember/GetGroupMemberList", new JSONObject().put("userid", app.util.StringCodec.encode(UserSession.userId)));
    }
}
