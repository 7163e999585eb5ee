/*
 * Keeps one shared NetworkClient in static state and turns chat actions into JSON bodies that are
 * sent through it under numeric packet ids. A connection is set up through connectSocket, then
 * connectSocketWithDelay, which runs disconnectSocket before initSocket. initSocket builds the
 * client, copies host and port to SocketIntentService and starts the client on its own thread.
 * Each request method builds a JSONObject and encodes user and company ids with
 * StringCodec.encode, though some use UserSession.userIdHash instead. It then passes the string to
 * sendPacket, which drops it when no socket exists. The request and send methods catch and log
 * exceptions instead of throwing them, and report failure by returning false or by doing nothing.
 */
package app.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.service.SocketIntentService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.MessageCache;
import app.chat.common.AppLog;
import app.chat.common.UserSession;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.config.ServerConfig;
import app.security.Logger;
import app.util.StringCodec;

public class SocketCommon {
    /**
     * Single client shared by every method here. It is null before the first connect and after
     * disconnectSocket, and while it is null sendPacket drops every packet.
     */
    public static NetworkClient socket;

    /**
     * Thread running the current socket; isSocketConnected checks that it is still alive.
     */
    private static Thread thread;

    public static LoginListener loginListener;
    public static SocketListener listener;
    public static ChatListener chatListener;

    /**
     * Starts as true and is set to false by disconnectSocket; isSocketConnected returns it as its
     * final answer.
     */
    public static boolean running = true;

    private static String TAG = "EZSocket_Common";

    /**
     * Clears the room's cached messages first, so the local cache is emptied even when building or
     * sending the request fails. Returns true once sendPacket has been called, whether or not a
     * socket existed.
     */
    public static boolean requestRoomExit(String roomId, String userId) {
        MessageCache.getInstance().clearRoom(roomId);

        try {
            // 채팅방 나가기 요청
            JSONObject sendObject = new JSONObject();

            sendObject.put("rID", roomId);
            sendObject.put("uID", StringCodec.encode(userId));

            sendPacket(2106, sendObject.toString());

            return true;
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Room_Exit Error -> " + e);
        }

        return false;
    }

    public static boolean requestRoomPush(String roomId, String userId, boolean is_push_muted) {
        String ps;

        // Muted true is sent as ps "Y" and false as "N".
        if (!is_push_muted) {
            ps = "N";
        } else {
            ps = "Y";
        }

        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("rID", roomId);
            sendObject.put("uID", StringCodec.encode(userId));
            sendObject.put("ps", ps);

            sendPacket(3005, sendObject.toString());

            return true;
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Room_Push Error -> " + e);
        }

        return false;
    }

    /**
     * st2 is passed through unencoded while both ids go through StringCodec.encode; dt is always
     * "M" here.
     */
    public static void requestUserStatusInfo(String sendUserId, String sendCompId, String st2) {
        try {
            JSONArray sendArray = new JSONArray();
            JSONObject sendObject = new JSONObject();

            sendObject.put("uID", StringCodec.encode(sendUserId));
            sendObject.put("cID", StringCodec.encode(sendCompId));
            sendObject.put("st2", st2);
            sendObject.put("dt", "M");

            sendArray.put(sendObject);

            sendPacket(3101, sendObject.toString());
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_User_StatusInfo Error -> " + e);
        }
    }

    /**
     * Skips the send without any signal when no socket exists, so a caller that returns true only
     * knows the body was built, not that it reached the network.
     */
    private static void sendPacket(int packetId, String body) {
        if (socket != null) {
            socket.request(packetId, body);
        }
    }

    /**
     * Asks about one room by id only, with no user field.
     */
    public static void checkServerRoomInfo(String roomId) {
        try {
            JSONArray sendArray = new JSONArray();
            JSONObject sendObject = new JSONObject();
            sendObject.put("rID", roomId);
            sendArray.put(sendObject);

            sendPacket(3004, sendObject.toString());
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>CheckServerRoomInfo Error -> "
                    + e);
        }
    }

    /**
     * Identifies the user by UserSession.userIdHash rather than by an encoded id that is passed
     * in, so the session must already be set up.
     */
    public static void requestEnterRoom(String roomId) {
        try {
            // 채팅방 입장 처리
            JSONArray sendArray = new JSONArray();

            JSONObject sendObject = new JSONObject();
            sendObject.put("rID", roomId);
            sendObject.put("uID", UserSession.userIdHash);

            sendArray.put(sendObject);

            sendPacket(2113, sendObject.toString());
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>RequestEnterRoom Error -> "
                    + e);
        }
    }

    /**
     * Same shape as requestEnterRoom plus device "1". disconnectSocket calls this while socket is
     * still set, so the packet can still go out.
     */
    public static void requestExitRoom(String roomId) {
        try {
            // 채팅방 퇴장 처리
            JSONArray sendArray = new JSONArray();

            JSONObject sendObject = new JSONObject();
            sendObject.put("rID", roomId);
            sendObject.put("uID", UserSession.userIdHash);
            sendObject.put("device", "1");

            sendArray.put(sendObject);

            sendPacket(2114, sendObject.toString());
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>RequestExitRoom Error -> "
                    + e);
        }
    }

    /**
     * Builds the same rID/uID/mSeq body under the same packet id as requestChatMessageRead, but
     * reports nothing back.
     */
    public static void sendAckReadMessage(String roomId, String userId, String mSeq) {
        try {
            JSONArray sendArray = new JSONArray();
            JSONObject sendObject = new JSONObject();

            sendObject.put("rID", roomId);
            sendObject.put("uID", StringCodec.encode(userId));
            sendObject.put("mSeq", mSeq);

            sendArray.put(sendObject);

            sendPacket(44003, sendObject.toString());

        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>SendAckReadMessage Error -> " + e);
        }
    }

    /**
     * Connects only when isSocketConnected is false, then returns whatever socket now holds.
     * Because connectSocket uses no delay, the new client is already assigned by that point.
     * Returns null if an exception interrupts the call.
     */
    public static NetworkClient createAuthSocket(SocketListener listener, String host, int port) {
        NetworkClient initResult = null;

        try {
            if (!isSocketConnected()) {
                Log.e(TAG, "create auth socket");
                connectSocket(listener, host, port);
            }

            initResult = socket;
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>createAuthSocket_ Error -> "
                    + e);
        }

        return initResult;
    }

    /**
     * Expects disconnectSocket to have run first, since it overwrites socket and thread without
     * stopping them. The listener is registered before the thread starts, so a disconnect that
     * happens early can still reach it.
     */
    private static void initSocket(SocketListener listener, String host, int port) {
        socket = new NetworkClient(host, port);

        SocketIntentService.socketHost = host;
        SocketIntentService.socketPort = port;

        socket.setDisconnectListener(listener);
        thread = new Thread(socket);
        thread.start();

        Logger.debug("initSocket : 소켓 재생성");
    }

    /**
     * Sends the exit-room packet for Multi_Dex.currentRoomId while socket is still set; once
     * socket is nulled, sendPacket would drop it. currentRoomId must be non-null. Also stops the
     * service's keep-alive thread and clears running.
     */
    private static void disconnectSocket(boolean isRoomIn) {
        Logger.debug("SOCKET disconnectSocket!!!");

        if (!Multi_Dex.currentRoomId.isEmpty()) {
            if (isRoomIn) {
                requestExitRoom(Multi_Dex.currentRoomId);
            }
        }

        if (socket != null) {
            socket.stop();
            socket = null;
        }

        if (SocketIntentService.keepAliveThread != null) {
            SocketIntentService.keepAliveThread.stopRunning();
        }

        running = false;
    }

    /**
     * Always tears down first. With delayTime above zero, the new client is created later on the
     * main looper, so socket stays null in between and every request is dropped; for example,
     * delayTime 3000 leaves a three-second gap. Zero or a negative value creates the client at
     * once on the calling thread.
     */
    private static void connectSocketWithDelay(SocketListener listener, String host, int port, boolean isRoomIn, long delayTime) {
        disconnectSocket(isRoomIn);

        if (delayTime > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> reconnectNow(listener, host, port), delayTime);
        } else {
            initSocket(listener, host, port);
        }
    }

    /**
     * True only when a client exists and is not stopped, its thread is alive and running is still
     * true. Any other state reports not connected, which makes the callers reconnect.
     */
    private static boolean isSocketConnected() {
        if (socket != null && !socket.isStopped()) {
            if (thread != null && thread.isAlive()) {
                return running;
            }
        }

        return false;
    }

    /**
     * Picks the server from ServerConfig. An empty host falls back to the fixed login host with
     * port 31030 and sends a server-info request; a configured host goes straight to room
     * authentication.
     */
    public static boolean requestServerInfo(String userId, String compId, SocketListener listener) {
        boolean isSuccess = false;

        try {
            ServerConfig serverConfig = ServerConfig.getInstance();
            JSONArray sendArray = new JSONArray();
            JSONObject sendObject = new JSONObject();

            sendObject.put("uID", StringCodec.encode(userId));
            sendObject.put("cID", StringCodec.encode(compId));
            sendArray.put(sendObject);

            String host = serverConfig.getHost();
            int port = serverConfig.getPort();

            // 설정된 서버가 없으면 기본 로그인 서버로 접속
            boolean isTalkLoginServer = false;
            // getHost must not return null here; a null host throws and the method returns false.
            if (host.isEmpty()) {
                isTalkLoginServer = true;
                host = "chat-server.example";
                port = 31030;
            }

            // Connects before sending, since sendPacket needs a live socket.
            if (!isSocketConnected()) {
                connectSocket(listener, host, port);
            }

            Logger.debug("isTalkLoginServer : " + isTalkLoginServer);

            if (isTalkLoginServer) {
                sendPacket(1000, sendObject.toString());
            } else {
                // Stores the configured host and port in UserSession.sessionToken and
                // UserSession.userLevel. Room auth then runs with loginName as the token and an
                // empty room id.
                UserSession.sessionToken = host;
                UserSession.userLevel = port;
                requestRoomAuth(UserSession.userId, UserSession.loginName, "", UserSession.compId);
            }

            // Set once the chosen branch has run; the return value of requestRoomAuth is not
            // checked.
            isSuccess = true;
        } catch (JSONException e) {
            Logger.logWithCaller("EZSocket_common.java f>requestServerInfo_ Error -> " + e);
            isSuccess = false;
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>requestServerInfo_ Error -> " + e);
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Unlike the other requests, this one logs errors through AppLog.logSocketError with TAG.
     */
    public static boolean requestChatDisable(String roomId, String userId) {
        boolean isSuccess = false;

        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("rID", roomId);
            sendObject.put("uID", StringCodec.encode(userId));

            sendPacket(2111, sendObject.toString());

            isSuccess = true;
        } catch (Exception e) {
            AppLog.logSocketError(e, TAG, "request_Chat_Disable");
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Sends an encoded company id together with the session's hashed user id rather than an
     * encoded one.
     */
    public static boolean requestChatMemberInfo(String roomId, String compId) {
        boolean isSuccess = false;

        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("rID", roomId);
            sendObject.put("cID", StringCodec.encode(compId));
            sendObject.put("uID", UserSession.userIdHash);

            sendPacket(2206, sendObject.toString());
            isSuccess = true;

        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Chat_MemberInfo Error -> " + e);
        }

        return isSuccess;
    }

    /**
     * Nests the message under sData, with fixed empty or zero file, thumbnail and forward fields.
     * Both the raw and the encoded body are written to Log.d before sending.
     */
    public static boolean requestChatMessage(String roomId, String userId, String msgType, String msgBody, String accessToken) {
        boolean isSuccess = false;

        try {
            JSONObject sendObject = new JSONObject();

            sendObject.put("rID", roomId);

            JSONObject dataJsonObj = new JSONObject();

            Log.d(TAG, "request_Chat_Message : " + msgBody);
            Log.d(TAG, "request_Chat_Message : " + StringCodec.encode(msgBody));

            dataJsonObj.put("rID", roomId);
            dataJsonObj.put("uID", StringCodec.encode(userId));
            dataJsonObj.put("msg", StringCodec.encode(msgBody));
            dataJsonObj.put("type", msgType);
            dataJsonObj.put("size", "0");
            dataJsonObj.put("file", "");
            dataJsonObj.put("tn", "");
            dataJsonObj.put("tcx", "0");
            dataJsonObj.put("tcy", "0");
            dataJsonObj.put("flt", "");
            dataJsonObj.put("code", accessToken);

            RoomManager rm = RoomManager.getInstance();
            RoomInfo room = rm.getRoom(roomId);
            // rType goes on the outer object here, and is left out when RoomManager has no entry
            // for the room.
            if (room != null) {
                sendObject.put("rType", room.roomType);
            }

            sendObject.put("sData", dataJsonObj);

            Logger.debug("dataJsonObj : " + dataJsonObj);

            sendPacket(2200, sendObject.toString());

            isSuccess = true;
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Chat_Message Error -> " + e);
        }

        return isSuccess;
    }

    /**
     * Same envelope as requestChatMessage, but every attachment field comes from the caller
     * unencoded; only uID and msg are encoded.
     */
    public static boolean requestChatMessageWithDetails(String roomId, String userId, String msgType, String msgBody, String msgSize, String files, String thumnail, String thumbCx, String thumbCy, String forwardMembers, String accessToken) {
        boolean isSuccess = false;

        try {
            JSONObject sendObject = new JSONObject();

            sendObject.put("rID", roomId);

            JSONObject dataJsonObj = new JSONObject();

            dataJsonObj.put("rID", roomId);
            dataJsonObj.put("uID", StringCodec.encode(userId));
            dataJsonObj.put("type", msgType);
            dataJsonObj.put("msg", StringCodec.encode(msgBody));
            dataJsonObj.put("size", msgSize);
            dataJsonObj.put("file", files);
            dataJsonObj.put("tn", thumnail);
            dataJsonObj.put("tcx", thumbCx);
            dataJsonObj.put("tcy", thumbCy);
            dataJsonObj.put("flt", forwardMembers);
            dataJsonObj.put("code", accessToken);

            RoomManager rm = RoomManager.getInstance();
            RoomInfo room = rm.getRoom(roomId);
            // Here rType is placed inside sData rather than on the outer object.
            if (room != null) {
                dataJsonObj.put("rType", room.roomType);
            }

            sendObject.put("sData", dataJsonObj);

            Logger.debug("dataJsonObj : " + dataJsonObj);

            sendPacket(2200, sendObject.toString());

            isSuccess = true;
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Chat_Message Error -> " + e);
        }

        return isSuccess;
    }


    /**
     * Reads MsgSeq and MsgType from the item map. A missing key yields null, and org.json's put
     * removes a key given a null value, so that field is simply absent. A null itemMap throws, and
     * the method returns false.
     */
    public static boolean requestChatMessageDelete(String roomId, HashMap<String, String> itemMap) {
        boolean isSuccess = false;

        try {
            JSONObject sendObject = new JSONObject();

            sendObject.put("rID", roomId);
            sendObject.put("uID", UserSession.userIdHash);
            sendObject.put("mSeq", itemMap.get("MsgSeq"));
            sendObject.put("type", itemMap.get("MsgType"));

            Logger.debug("request_Chat_MessageDelete : " + sendObject.toString());

            sendPacket(3006, sendObject.toString());

            isSuccess = true;
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Chat_MessageDelete Error -> " + e);
        }

        return isSuccess;
    }

    /**
     * Same body and packet id as sendAckReadMessage, but returns whether the request was built.
     */
    public static boolean requestChatMessageRead(String roomId, String userId, String msgSeq) {
        boolean isSuccess = false;

        try {
            JSONObject sendObject = new JSONObject();

            sendObject.put("rID", roomId);
            sendObject.put("uID", StringCodec.encode(userId));
            sendObject.put("mSeq", msgSeq);

            sendPacket(44003, sendObject.toString());

            isSuccess = true;
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Chat_MessageRead Error -> " + e);
        }

        return isSuccess;
    }


    /**
     * readPosition goes out unchanged as sIdx, next to the encoded user id.
     */
    public static boolean requestChatNoReadMessagesByRoof(String roomId, String userId, String readPosition) {
        boolean isSuccess = false;

        try {
            JSONObject sendObject = new JSONObject();

            sendObject.put("rID", roomId);
            sendObject.put("uID", StringCodec.encode(userId));
            sendObject.put("sIdx", readPosition);

            sendPacket(2205, sendObject.toString());

            isSuccess = true;
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Chat_NoReadMessagesByRoof Error -> " + e);
        }

        return isSuccess;
    }

    /**
     * Returns false without sending while Multi_Dex.isInBackground is set. Otherwise it builds the
     * recent-rooms payload. If the socket reports not connected, it calls
     * SocketIntentService.checkNetwork and returns false; any exception does the same.
     */
    public static boolean requestHeartBit() {
        boolean isSuccess = false;

        try {
            if (Multi_Dex.isInBackground) {
                return isSuccess;
            }

            JSONObject sendObject = new JSONObject();
            sendObject.put("ack", "1");

            RoomManager rm = RoomManager.getInstance();

            JSONObject jRooms = rm.toJsonRecentRooms();
            JSONArray rooms = new JSONArray();
            // roomseqs is an array holding the single object from toJsonRecentRooms, and roomcount
            // is that object's key count as a string; for example, three keys give "3".
            rooms.put(jRooms);

            sendObject.put("roomseqs", rooms);
            sendObject.put("roomcount", jRooms.length() + "");

            // This check dereferences socket, so a null socket lands in the catch, which also
            // calls checkNetwork.
            if (!Multi_Dex.isInBackground && !socket.isConnected()) {
                Logger.debug("request_Heart_Bit : false");
                isSuccess = false;

                Logger.debug("request_Heart_Bit : is_background : " + Multi_Dex.isInBackground);
                Logger.debug("request_Heart_Bit : socket.isConnected() : " + socket.isConnected());

                SocketIntentService.checkNetwork();

                return isSuccess;
            } else if (Multi_Dex.isInBackground && !Multi_Dex.isLockSkipped) {
                return isSuccess;
            } else {
                sendPacket(100, sendObject.toString());
            }

            isSuccess = true;
        } catch (JSONException e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Heart_Bit Error -> " + e);

            SocketIntentService.checkNetwork();
            return isSuccess;
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Heart_Bit Error -> " + e);

            SocketIntentService.checkNetwork();
            return isSuccess;
        }

        return isSuccess;
    }


    /**
     * Encodes each member's UserID and leaves out entries whose encoded id equals
     * UserSession.userId; the rest go into member as mID objects. A null members list throws, and
     * the method returns false.
     */
    public static boolean requestMemberInvite(String roomID, ArrayList<HashMap<String, String>> members) {
        boolean isSuccess = false;

        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("rID", roomID);
            sendObject.put("uID", UserSession.userIdHash);

            JSONArray memberArray = new JSONArray();
            for (int i = 0; i < members.size(); i++) {
                HashMap<String, String> memItem = members.get(i);
                String uid = memItem.get("UserID");
                uid = StringCodec.encode(uid);

                if (!(UserSession.userId).equals(uid)) {
                    JSONObject memberObject = new JSONObject();
                    memberObject.put("mID", uid);
                    memberArray.put(memberObject);
                }
            }

            sendObject.put("member", memberArray);
            sendPacket(2103, sendObject.toString());

            isSuccess = true;
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Member_Invite Error -> " + e);
        }

        return isSuccess;
    }

    /**
     * Uses the same uID/cID pair as requestServerInfo, but sends it under its own packet id and
     * returns nothing.
     */
    public static void requestReloadUserMobileInfo2(String userId, String compId) {
        try {
            JSONArray sendArray = new JSONArray();
            JSONObject sendObject = new JSONObject();

            sendObject.put("uID", StringCodec.encode(userId));
            sendObject.put("cID", StringCodec.encode(compId));
            sendArray.put(sendObject);

            sendPacket(3002, sendObject.toString());
        } catch (JSONException e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Reload_User_Mobile_Info2 Error -> " + e);
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Reload_User_Mobile_Info2 Error -> " + e);
        }
    }


    /**
     * Returns true only when socket is set: the debug line reads socket.isConnected() after
     * sending, and a null socket lands in the catch. accessToken and roomId go out unencoded.
     */
    public static boolean requestRoomAuth(String userId, String accessToken, String roomId, String compId) {
        boolean isSuccess = false;

        try {
            JSONArray sendArray = new JSONArray();
            JSONObject sendObject = new JSONObject();
            sendObject.put("id", StringCodec.encode(userId));
            sendObject.put("token", accessToken);

            sendObject.put("rID", roomId);
            sendObject.put("cID", StringCodec.encode(compId));
            sendArray.put(sendObject);

            sendPacket(2001, sendObject.toString());

            Logger.debug("REQUEST ROOM AUTH!!! | " + socket.isConnected());

            isSuccess = true;
        } catch (JSONException e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Room_Auth Error -> " + e);
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Room_Auth Error -> " + e);
        }

        return isSuccess;
    }


    /**
     * Encodes the creator and every member id, repeats included, and sends device "1" with rType
     * as a string. A null members list throws, and the method returns false.
     */
    public static boolean requestRoomCreate(int roomType, String userId, String compId, ArrayList<HashMap<String, String>> members, String roomName) {
        boolean isSuccess = false;

        try {
            JSONArray sendArray = new JSONArray();

            JSONObject sendObject = new JSONObject();
            sendObject.put("rType", String.valueOf(roomType));
            sendObject.put("uID", StringCodec.encode(userId));
            sendObject.put("cID", StringCodec.encode(compId));
            sendObject.put("device", "1");

            // 변환 결과가 원래 이름과 다를 때만 방 이름 전송
            String encodedName = roomName == null || "".equals(roomName) ? "" : StringCodec.encode(roomName);
            // For a null roomName, encodedName is "", which does not equal null, so rName still
            // ends up "".
            roomName = encodedName.equals(roomName) ? "" : encodedName;
            sendObject.put("rName", roomName);

            JSONArray memberArray = new JSONArray();
            for (int i = 0; i < members.size(); i++) {
                HashMap<String, String> memItem = members.get(i);
                String uid = memItem.get("UserID");

                JSONObject memberObject = new JSONObject();
                memberObject.put("mID", StringCodec.encode(uid));

                memberArray.put(memberObject);
            }

            sendObject.put("member", memberArray);
            sendArray.put(sendObject);

            sendPacket(2100, sendObject.toString());

            isSuccess = true;
        } catch (JSONException e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Room_Create Error -> " + e);
        } catch (Exception e) {
            Logger.logWithCaller("EZSocket_common.java f>request_Room_Create Error -> " + e);
        }

        return isSuccess;
    }


    /**
     * Public teardown; it also sends the exit-room packet when a current room is set.
     */
    public static void disconnect() {
        disconnectSocket(true);
    }

    /**
     * Immediate connect: it always disconnects first, sending the exit-room packet when a room is
     * set, then builds the new client synchronously.
     */
    private static void connectSocket(SocketListener listener, String host, int port) {
        connectSocketWithDelay(listener, host, port, true, 0);
    }

    /**
     * Target of the delayed post in connectSocketWithDelay, so it runs on the main looper.
     */
    private static void reconnectNow(SocketListener listener, String host, int port) {
        initSocket(listener, host, port);
    }
}
