/*
 * Checks that renaming a room on its settings screen stores the new title on the server, and that
 * saving a blank name stores a title built from the members' names. The screen is opened through
 * the base class's open helper with the room id and current title as extras. The result is read
 * back from the current user's rows in the server's room-member list.
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;

import app.chat.common.UserSession;
import standin.ShadowPlayServices;

/** Room settings: the room's name is saved on the server; a blank name gives the members' names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class RoomSettingActivityTest extends OtherScreensBase {

    @Test
    public void renameOnTheServerThenBlankGivesMembers() throws Exception {
        open(EZTalkRoomSettingActivity.class, new Intent().putExtra("RoomID", "R2").putExtra("RoomTitle", "Sales weekly"));
        assertEquals("Sales weekly", text("et_roomname"));
        device.command("type et_roomname Sales team");
        device.command("click tv_complete");
        // Gives the rename request time to reach the server before reading it back.
        device.pump(1500);
        assertEquals("Sales team", myTitleOnServer("R2"));
        Activity setting = device.top();
        device.command("click dialog_confirm_ok");
        assertTrue(setting.isFinishing());
        // Confirming the saved name finishes the screen with result code 110 for its caller.
        assertEquals(110, shadowOf(setting).getResultCode());

        open(EZTalkRoomSettingActivity.class, new Intent().putExtra("RoomID", "R2").putExtra("RoomTitle", "Sales team"));
        // The name typed here is blank.
        device.command("type et_roomname  ");
        device.command("click tv_complete");
        device.pump(1500);
        String members = myTitleOnServer("R2");
        // The title itself is the assertion message, so a failure shows what the server stored.
        assertTrue(members, members.contains("Bob Lee") && members.contains("Carol Park"));
    }

    /**
     * Scans Room/GetRoomMemberAll for the user (id encoded with StringCodec) and returns the given
     * room's title. It returns null when the room is absent or its row has no "title" key.
     */
    private String myTitleOnServer(String roomId) throws Exception {
        JSONArray rows = new JSONArray(api("Room/GetRoomMemberAll",
                new JSONObject().put("userid", app.util.StringCodec.encode(UserSession.userId))));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("roomid").equals(roomId) && row.has("title")) return row.getString("title");
        }
        return null;
    }
}
