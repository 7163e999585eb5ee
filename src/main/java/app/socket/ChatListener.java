/*
 * Declares the callbacks that a chat screen implements to receive socket results: disconnects,
 * room joins, the room list with a connected-user count, member and user-info updates, room events
 * and changes, and message acknowledgements. Each parameter is a string, a string map or a list,
 * except the JSONArray room list.
 */
package app.socket;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.chat2.RoomMember;

public interface ChatListener {

    public void onDisconnect();
    public void onRoomJoin(String roomSeq, String roomName);

    public void onRoomList(String conUserCnt, JSONArray roomList);

    public void onMemberUpdate(String roomSeq, ArrayList<RoomMember> memberList);

    public void onUserInfo(HashMap<String, String> userInitInfo, String errorMessage);

    public void onRoomEvent(String roomSeq, String Seq, String event);

    public void onRoomChanged(ArrayList<HashMap<String, String>> members, String roomSeq, String Seq, String event);


    void onMessageAck(String roomId, String mSeq, String time);
}
