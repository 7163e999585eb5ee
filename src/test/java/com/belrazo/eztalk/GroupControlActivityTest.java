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
        open(EZTalkGroupControlActivity.class, new Intent().putExtra("InentlMode", 1));
        // no title, then no member
        device.command("click ll_navi_create");
        assertEquals(device.top().getString(R.string.groupControl_request_name), dialogText());
        device.command("click dialog_confirm_ok");
        device.command("type et_groupadd_name Lunch club of the engineers");
        assertEquals("Lunch club of the en", text("et_groupadd_name"));
        assertEquals("20", text("tv_groupadd_namecount"));
        device.command("click ll_navi_create");
        assertEquals(device.top().getString(R.string.groupControl_request_member), dialogText());
        device.command("click dialog_confirm_ok");

        // the picker: browse the organisation
        device.command("click btn_groupadd_useradd");
        assertEquals(EZTalkSelectDeptActivity.class, device.top().getClass());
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
        device.command("row lvh_organsel_selusers 2");
        assertEquals(2, chosen());
        assertEquals("1", text("tv_organ_select_count"));
        // search by name: the user list in selection mode returns the chosen user
        device.command("type et_search Dave");
        device.command("click btn_search");
        assertEquals(EZTalkUserListActivity.class, device.top().getClass());
        device.command("row lv_userlist 0");
        assertEquals(EZTalkSelectDeptActivity.class, device.top().getClass());
        assertEquals(((EZTalkSelectDeptActivity) device.top()).getSelectedUsers().toString(), 3, chosen());
        device.command("click ll_navi_create");
        assertEquals(EZTalkGroupControlActivity.class, device.top().getClass());
        assertEquals(3, ((android.widget.ListView) view("lv_groupadd")).getCount());
        // long press removes a member
        device.command("longrow lv_groupadd 0");
        device.pump(500);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(2, ((android.widget.ListView) view("lv_groupadd")).getCount());
        device.command("click ll_navi_create");
        device.pump(1500);
        assertEquals(device.top().getString(R.string.groupControl_add), dialogText());
        String groups = groupsOnServer();
        assertTrue(groups, groups.contains("dave@") && groups.contains("\"groupid\":\"G10"));
    }

    private int chosen() {
        return ((android.widget.AdapterView<?>) view("lvh_organsel_selusers")).getAdapter().getCount();
    }

    private String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return ((android.widget.TextView) d.findViewById(R.id.dialog_confirm_content)).getText().toString();
    }

    private String groupsOnServer() throws Exception {
        return api("GroupMember/GetGroupMemberList", new JSONObject().put("userid", app.util.StringCodec.encode(UserSession.userId)));
    }
}
