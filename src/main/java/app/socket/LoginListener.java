/*
 * Callbacks for the login phase: the login result, the server host and port to use, a newly
 * created room with its member maps, and updated member lists for a room.
 */
package app.socket;

import java.util.ArrayList;
import java.util.HashMap;

import app.chat2.RoomMember;

public interface LoginListener {
    public void onLoginResult(Boolean result);
    public void onServerInfo(Boolean result, String host, int port);
    public void onRoomCreated(int roomType, String userId, String roomSeq, ArrayList<HashMap<String, String>> memberList);
    public void onUserListUpdate(String roomSeq, ArrayList<RoomMember> memberList);
}
