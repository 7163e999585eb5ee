/*
 * Callbacks that a socket owner implements for incoming traffic: parsed messages as string maps or
 * as a raw JSONObject, error codes with text, room and chat-room info, server assignment, room
 * joins and events, member and room-list updates, login results and socket closure. initSocket in
 * SocketCommon registers one of these on the NetworkClient through setDisconnectListener.
 */
package app.socket;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.chat2.RoomInfo;
import app.chat2.RoomMember;

public interface SocketListener {



    void onMessageReceived(HashMap<String, String> messageInfo);
    void onJsonReceived(org.json.JSONObject newMessageJsonObj);

    void onError(String errorCode, String errorMsg);

    void onChatRoomInfo(app.chat2.TalkMessage roomInfo, String flag);

    void onSocketClosed();

    void onRoomInfo(RoomInfo roomInfo);

    void onServerInfo(Boolean result, String host, int port);

    void onRoomJoin(String roomSeq, String uid);

    void onRoomEvent(String roomSeq, String uid, String code);

    void onMemberUpdate(String roomSeq, ArrayList<RoomMember> memberList);

    void onRoomList(String conUserCnt, JSONArray roomList);

    void onLoginResult(Boolean result);
}
