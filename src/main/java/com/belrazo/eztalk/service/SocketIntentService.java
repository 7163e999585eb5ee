/*
 * Runs the chat socket's life cycle as an IntentService and, as its SocketListener, applies server
 * events to the in-memory rooms, the chat database and the user cache. A SOCKET_START intent asks
 * for the server address. onServerInfo stores that address in UserSession.sessionToken and
 * UserSession.userLevel, opens an authenticated socket and sends the room login. onLoginResult
 * then starts the heartbeat and refreshes the room list, or flags a token update and enters the
 * retry chain. When the socket closes, checkNetwork drives reconnectSocket, a background
 * connectivity ping and a SOCKET_RECONNECT intent that reuses the stored address. The static
 * fields are shared by the static entry points and whichever service instance exists, so
 * resetState must clear them between logins.
 */
package com.belrazo.eztalk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.push.PushNotifier;

import app.socket.HeartBeatThread;
import app.socket.NetworkClient;
import app.socket.SocketCommon;
import app.socket.SocketListener;

import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.data.AuthApi;
import app.data.OrgUserInfoService;
import app.data.RoomDataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.common.AppLog;
import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;

import app.chat2.DetailUserInfo;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.chat2.RoomMember;
import app.chat2.TalkMessage;

import app.db.ChatDatabase;

import app.security.Logger;

import app.util.StringCodec;

public class SocketIntentService extends IntentService implements SocketListener {

    /**
     * Overwritten by every constructor call, and set by startSocketService only while null. Static
     * methods use it to start this service and to send broadcasts; requestReconnect does nothing
     * while it is null.
     */
    private static Context context = null ;

    /**
     * Built lazily in onHandleIntent from the UserSession ids and kept across intents. resetState
     * nulls it so the next intent rebuilds it for the new user.
     */
    private static RoomDataSource roomDataSource = null;

    /**
     * At most one is kept: onLoginResult stops the previous thread before starting a new one, and
     * resetState stops it at logout.
     */
    public static HeartBeatThread keepAliveThread = null;

    public static String socketHost;
    public static int socketPort;
    /**
     * Non-null exactly while a retry tick is pending; checkNetwork uses this to keep a single
     * retry chain.
     */
    public static Handler reconnectHandler = null;
    /**
     * Ten seconds between reconnect attempts (10 × 1000 ms).
     */
    public static int reconnectDelay = 10 * 1000;
    /**
     * Incremented on every attempt made by checkNetwork and reset only by resetState; it is only
     * logged and never limits retries.
     */
    public static int reconnectAttempts = 0;

    private ChatDatabase chatDb = null;
    /**
     * A Handler built with no argument binds to the looper of the thread that constructs the
     * service. It is used to post the notification runnable from callbacks that run off that
     * thread.
     */
    private Handler mainHandler = null;

    public SocketIntentService() {
        // The name given to super names the worker thread on which onHandleIntent runs.
        super("MyIntentService");
        mainHandler = new Handler();
        // Gives the static methods a Context; each new instance replaces the previous one.
        context = this;
        chatDb = ChatDatabase.getInstance();
    }

    /**
     * Callback target for OrgUserInfoService.requestDetailInfo in onRoomInfo; it only reorders the
     * arguments for applyUserInfo.
     */
    private void collectUserInfo(
            RoomMember member,
            ArrayList<DetailUserInfo> userInfos,
            DetailUserInfo userInfo
    ) {
        applyUserInfo(member, userInfo, userInfos);
    }

    private void applyUserInfo(
            RoomMember member,
            DetailUserInfo userInfo,
            ArrayList<DetailUserInfo> userInfos
    ) {
        if (userInfo != null) {
            // Forces the loaded record's id to the member's id, so the cache key and the stored
            // user_id_ always match.
            final String userId = userInfo.user_id_ = member.memberId;
            member.memberName = userInfo.name_;
            member.profileImage = userInfo.profile_image_;
            member.profileImageSmall = userInfo.profile_image_s_;
            member.position = userInfo.position_;
            member.deptId = userInfo.dept_id_;
            member.deptName = userInfo.dept_name_;
            // Caching here lets later onRoomInfo calls take the memory path instead of repeating
            // the lookup.
            Multi_Dex.userInfoCache.put(userId, userInfo);
            // Only records found by the lookup are collected for chatDb.addUserAndDept.
            userInfos.add(userInfo);
        } else {
            // When the lookup found nothing, an empty record carrying only the id is cached. Later
            // rooms then stop requesting this user, and the member keeps whatever name and image
            // fields it already had.
            DetailUserInfo userDetail = new DetailUserInfo();
            final String userId = userDetail.user_id_ = member.memberId;
            Multi_Dex.userInfoCache.put(userId, userDetail);
        }
    }

    public static void cancelSocketTimer() {
        Logger.debug("removeSocketTimer");
        if (reconnectHandler != null) {
            // A null token removes every pending callback and message, not just the retry tick;
            // nulling the field lets checkNetwork schedule a fresh chain.
            reconnectHandler.removeCallbacksAndMessages(null);
            reconnectHandler = null;
        }
    }

    private static boolean isSocketConnected() {
        NetworkClient socketChannel = SocketCommon.socket;
        // A socket counts as connected only if it exists and reports itself connected.
        return (socketChannel != null) && socketChannel.isConnected();
    }

    /**
     * Asks this service, through an intent, to rebuild the socket from the stored address. It
     * returns false without doing anything when no Context is known or when
     * Multi_Dex.reconnectDisabled is set.
     */
    private static boolean requestReconnect() {
        if (context != null) {
            if (!Multi_Dex.reconnectDisabled) {
                Intent serviceIntent = new Intent(context, SocketIntentService.class);
                serviceIntent.setAction("SOCKET_RECONNECT");
                context.startService(serviceIntent);

                return true;
            }
        }

        return false;
    }

    /**
     * Only one retry chain may exist. A connected socket cancels any pending retry, unless its
     * login was refused (tokenUpdateRequired). A non-null reconnectHandler means a retry is
     * already scheduled. Otherwise it reconnects once and schedules retryConnection after
     * reconnectDelay. The method is synchronized on the class, so a socket callback and a timer
     * tick cannot both pass the check.
     */
    public static synchronized void checkNetwork() {

        Logger.debug("CheckNetwork  : ");

        if (isSocketConnected() && !Multi_Dex.tokenUpdateRequired) {
            cancelSocketTimer();
            return;
        }

        if (reconnectHandler != null) {
            return;
        }

        // Returns at once: the token login and the connectivity ping run asynchronously, so the
        // socket is not yet connected when the next tick is scheduled.
        reconnectSocket();

        reconnectAttempts++;
        Log.e("Permisstion","CHECK NETWORK f> 소켓 접속 시도 횟수  : "+reconnectAttempts);

            // Built on the main looper so the tick fires on the main thread whichever thread
            // called checkNetwork. Trace: if the socket closes at 0 s, attempt 1 runs at once; at
            // 10 s retryConnection re-checks, and if the socket is still down, attempt 2 runs and
            // the next tick falls at 20 s.
            reconnectHandler = new Handler(Looper.getMainLooper());
            reconnectHandler.postDelayed(
                    () -> retryConnection(),
                    reconnectDelay
            );
    }

    /**
     * Copies read positions (nowMseq) from the data source into the live members of the room;
     * stored members not in the room are skipped. A missing room or data source ends in the catch,
     * which only logs.
     */
    public static void refreshRoomSeq(String roomID, String lastSeq) {

        try {
            ArrayList<RoomMember> mlist = roomDataSource.getRoomMemberSeqs(roomID, UserSession.compId);

            if (mlist != null) {
                RoomInfo ri = RoomManager.getInstance().getRoom(roomID);

                for (RoomMember rm : mlist) {
                    if (rm != null) {
                        RoomMember rmac = ri.members.get(rm.memberId);
                        if (rmac != null) {
                            rmac.nowMseq = rm.nowMseq;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logWithCaller(e.toString());
        }

    }

    public static void reconnectSocket() {
        Logger.debug("ReconnectSocket!!");

	    // After a refused login, a PIN login runs first; its callback clears the flag so
	    // checkNetwork can later accept a connected socket. The reconnect below starts without
	    // waiting for it.
	    if(Multi_Dex.tokenUpdateRequired) {
            Logger.debug("Update TokenLogin!");
            AuthApi api = new AuthApi(context, UserSession.userId, UserSession.compId, UserSession.loginName);

            try {
                api.pinLogin(UserSession.userId, UserSession.loginName, UserSession.compId,
                        SocketIntentService::clearTokenUpdateFlag);
            } catch (Exception e) {
                Logger.debug("Authentication_PinLogin error -> " + e);
            }
        }

        // The ping blocks for up to 10 s, and Android forbids network I/O on the main thread, so
        // it gets its own thread.
        new Thread(() -> verifyNetworkThenReconnect()).start();
    }

    /**
     * Sends SOCKET_START, which makes onHandleIntent ask for the server address; any exception
     * from building or sending the intent is dropped.
     */
    public static void startSocketService(Context context) {
		try 
		{
	        Intent serviceIntent = new Intent(context, SocketIntentService.class);
			
	        // An existing Context is kept, so a caller's Context is used only before any instance
	        // or earlier call has set one.
	        if( SocketIntentService.context== null ){
	        	SocketIntentService.context = context;
	        }
			
	        serviceIntent.setAction("SOCKET_START");
	        context.startService(serviceIntent);
		} 
		catch (Exception e) {
		}
    }

    /**
     * Called when the login screen starts over: closes the previous user's connection and drops
     * what that login left in the static state (retry timer, heartbeat, the data source built
     * with the old ids, the attempt count and the chat server address).
     */
    public static synchronized void resetState() {
        // The retry timer is stopped first so that no pending tick reconnects the old user while
        // the state is being cleared.
        cancelSocketTimer();
        if (keepAliveThread != null) {
            keepAliveThread.stopRunning();
            keepAliveThread = null;
        }
        if (SocketCommon.socket != null) {
            SocketCommon.disconnect();
        }
        roomDataSource = null;
        reconnectAttempts = 0;
        // sessionToken and userLevel hold the address from onServerInfo; clearing them makes the
        // next SOCKET_RECONNECT fall back to SOCKET_START.
        UserSession.sessionToken = null;
        UserSession.userLevel = 0;
    }

    /**
     * Authenticates on the current chat connection with the session's login token (packet 2001).
     */
    public static boolean loginSocket() {
        return SocketCommon.requestRoomAuth(UserSession.userId, UserSession.loginName, "", UserSession.compId);
    }

    /**
     * Fetches the room's messages after the last one known (REQ_ROOM_MSG).
     */
    public static void syncRoom(Context ctx, String roomId) {
        // The room may not be loaded yet; the sequence then falls back to "0" below.
        RoomInfo room = RoomManager.getInstance().getRoom(roomId);
        Intent intent = new Intent(ctx, SocketIntentService.class);
        // onHandleIntent reads these extras in its REQ_ROOM_MSG branch and asks for messages after
        // the given sequence.
        intent.setAction("REQ_ROOM_MSG");
        intent.putExtra("id", UserSession.userId);
        intent.putExtra("comp_id", UserSession.compId);
        intent.putExtra("login_token", UserSession.loginName);
        intent.putExtra("room_id", roomId);
        intent.putExtra("seq", room != null ? String.valueOf(room.lastMsgSeq) : "0");
        ctx.startService(intent);
    }

    // Connectivity check: the endpoint answers 204 when the network is reachable
    public static boolean pingInternet(int timeout) {
        HttpURLConnection urlc = null;
        try {
            URL url = new URL("https://gateway.example/generate204.aspx");
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Android");
            urlc.setConnectTimeout(timeout);
            urlc.setReadTimeout(timeout);

            urlc.connect();
            // Only status 204 counts as reachable; any other status, including 200, and any
            // exception yield false.
            return (urlc.getResponseCode() == 204);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Disconnecting in finally releases the connection after success, after a non-204
            // status and after an exception alike.
            if (urlc != null) {
                urlc.disconnect();
            }
        }
    }


    private static void retryConnection() {

        // The handler must be cleared before checkNetwork runs, or its non-null guard would stop
        // the chain at the first tick.
        cancelSocketTimer(); // cancel timer
        checkNetwork(); // recursively retry
    }

    /**
     * With retries of zero or less, the loop does not run and false is returned without any
     * request.
     */
    private static boolean pingWithRetries(int retries, int timeoutMillis) {
        // Try up to 'retries' times; success if any one attempt succeeds.
        for (int i = 0; i < retries; i++) {
            // Worst case with the values used below: 2 attempts × (2500 ms connect + 2500 ms read
            // timeout) = 10 s before giving up.
            if (pingInternet(timeoutMillis)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the thread started by reconnectSocket. When both pings fail nothing is posted, and
     * the pending retry tick in checkNetwork tries again after reconnectDelay.
     */
    private static void verifyNetworkThenReconnect() {
        // Retry 2 times, 2.5s each time

        if (pingWithRetries(2, 2500)) {
            // Sent back to the main looper so requestReconnect starts the service from the main
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> requestReconnectService());
        }

    }

    @Override
    public void onRoomList(String roomId, JSONArray reads) {
        boolean reFresh = false;
        try {
            RoomInfo roomInfo = RoomManager.getInstance().getRoom(roomId);
            if (roomInfo != null) {
                for (int j = 0; j < reads.length(); j++) {
                    JSONObject obj = (JSONObject) reads.get(j);
                    String mid = StringCodec.decode(obj.getString("mID"));
                    String mSeq = obj.getString("mSeq");

                    RoomMember room_member = roomInfo.getMember(mid);
                    if (room_member != null) {
                        room_member.nowMseq = Long.parseLong(mSeq);
                    }

                    if (UserSession.userId.equals(mid)) {
                        reFresh = true;
                    }
                }
            }
            if (reFresh) {
                Intent m_intent = new Intent();
                m_intent.setAction("ROOM_LIST_REFRESH_SOCKET");
                context.sendBroadcast(m_intent);
            }

        } catch (Exception e) {
            Logger.logWithCaller("response_Chat_MessageRead ERROR : " + e);
        }
    }

    @Override
    public void onMemberUpdate(String roomId, ArrayList<RoomMember> members) {
        if (roomId != null) {
            try {
                RoomInfo ri = RoomManager.getInstance().getRoom(roomId);
                if (ri != null) {
                    for (int j = 0; j < members.size(); j++) {
                        RoomMember rm = members.get(j);
                        if (rm != null) {
                            RoomMember rmac = ri.members.get(rm.memberId);
                            if (rmac != null) {
                                rmac.nowMseq = rm.nowMseq;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRoomInfo(final RoomInfo room) {
        try {
            OrgUserInfoService orgUserInfoService = new OrgUserInfoService(context, UserSession.userId, UserSession.compId, UserSession.loginName);
            int langCode = ChatCommonHelper.getUserLanguage(context);
            ArrayList<DetailUserInfo> userInfos = new ArrayList<DetailUserInfo>();

            for (RoomMember member : room.members.values()) {
                DetailUserInfo userInfo = Multi_Dex.userInfoCache.get(member.memberId);
                if (userInfo == null) {

                    HashMap<String, String> userInfoMap = chatDb.getUserDetail(member.memberId, UserSession.compId);
                    // An empty map is treated like a missing row, so the request below is made for
                    // that user.
                    if (userInfoMap != null && userInfoMap.size() != 0) {
                        // db에서 유저 상세 정보 가져옴
                        userInfo = new DetailUserInfo();
                        userInfo.user_id_ = member.memberId;
                        userInfo.name_ = userInfoMap.get("DisplayName");
                        userInfo.profile_image_ = userInfoMap.get("ImgPath");
                        userInfo.profile_image_s_ = userInfoMap.get("ImgPath_s");
                        userInfo.position_ = userInfoMap.get("Position");
                        userInfo.dept_id_ = userInfoMap.get("DeptID");
                        userInfo.dept_name_ = userInfoMap.get("DeptName");
                        userInfo.comp_id_ = userInfoMap.get("CompID");
                        member.memberName = userInfo.name_;
                        member.profileImage = userInfo.profile_image_;
                        member.profileImageSmall = userInfo.profile_image_s_;
                        member.position = userInfo.position_;
                        member.deptId = userInfo.dept_id_;
                        member.deptName = userInfo.dept_name_;
                        // Records read from the database are cached but not added to userInfos, so
                        // they are not written back.
                        Multi_Dex.userInfoCache.put(userInfo.user_id_, userInfo);
                        continue;
                    }
                    // Runs only for users that are neither cached nor stored in chatDb.
                    orgUserInfoService.requestDetailInfo(member.memberId, UserSession.compId, langCode, chatDb,
                        loadedUserInfo -> collectUserInfo(member, userInfos, loadedUserInfo));
                } else {
                    // 메모리에 유저 정보 있음
                    member.memberName = userInfo.name_;
                    member.profileImage = userInfo.profile_image_;
                    member.profileImageSmall = userInfo.profile_image_s_;
                    member.position = userInfo.position_;
                    member.deptId = userInfo.dept_id_;
                    member.deptName = userInfo.dept_name_;
                }
            }

            // The localized fallback names are placed on the room before its title and
            // single-member data are rebuilt.
            room.unknownMemberName = context.getString(R.string.chat_title_unknown);
            room.defaultRoomName = context.getString(R.string.chat_title_no);
            room.updateRoomTitle();
            room.updateSingleRoomMember();
            RoomManager.getInstance().addRoom(room);
            // Writes only the userInfos entries present when this line runs, that is, those added
            // by lookups whose callbacks have already finished.
            chatDb.addUserAndDept(userInfos);
        } catch (Exception e) {
            Logger.debug("ExceptionExceptionException : response_room_info");
        }
    }

    @Override
    public void onServerInfo(Boolean result, String ip, int port) {
        try {
            Logger.debug("SocketIntentService : response_ServerInfo : " + result);
            if (result) {
                UserSession.sessionToken = ip;
                UserSession.userLevel = port;

                SocketCommon.socket.stop();
                if (SocketCommon.createAuthSocket(this, ip, port) != null) {
                    SocketCommon.requestRoomAuth(UserSession.userId, UserSession.loginName, "", UserSession.compId);
                }
            } else {
                startSocketService(getApplicationContext());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSocketClosed() {
        // Marks the socket as not running and then enters the retry chain.
        SocketCommon.running = false;
        checkNetwork();
    }

    @Override
    public void onChatRoomInfo(TalkMessage message, String room_id) {
        try {
            RoomInfo room = RoomManager.getInstance().getRoom(room_id);
            if (room != null) {
                chatDb.insertMessage(message);
                ChatCommonHelper.putPref(SocketIntentService.context, "asyk_message_time", String.valueOf(System.currentTimeMillis()));

                room.roomMaxMseq = message.msgSeq;
                room.lastMsgType = message.type;
                // Types "2" and "3" leave the previous preview text in place.
                if (!room.lastMsgType.equals("2") && !room.lastMsgType.equals("3")) {
                    room.lastMsg = message.msg;
                }
                room.lastMsgDate = message.regDate;
                room.lastMsgSeq = message.msgSeq;
                room.lastMsgUserId = message.userId;

                RoomMember sender = room.getMember(room.lastMsgUserId);
                if (sender != null) {
                    sender.nowMseq = message.msgSeq;
                }

                // false when the current user is listed among the message's unread users
                boolean unread = true;
                if (message.unreadIds != null) {
                    for (int k = 0; k < message.unreadIds.length(); k++) {
                        String unread_id = StringCodec.decode(message.unreadIds.getString(k));
                        // Only ids whose user is cached and not marked deleted are checked against
                        // the current user.
                        if(Multi_Dex.userInfoCache.get(unread_id) != null &&
                                !Multi_Dex.userInfoCache.get(unread_id).isDeleted) {
                            Logger.debug("UNREAD USER ID : " + unread_id + " | " + UserSession.userId);
                            if (unread_id.equals(UserSession.userId)) {
                                unread = false;
                            }
                        }
                    }
                }

                // Trace: a message of type "1" from another user, whose unreadIds contain the
                // current user, sets unread to false, so the room's count and
                // Multi_Dex.totalUnreadCount each rise by one. Own messages and types "2" and "3"
                // never change the counts.
                if (!message.userId.equals(UserSession.userId) &&
                        !room.lastMsgType.equals("2") &&
                        !room.lastMsgType.equals("3"))
                {
                    if(!unread) {
                        room.unreadCount++;
                        Multi_Dex.totalUnreadCount++;
                    }
                }

                RoomManager.getInstance().reloadRoomList();

                Intent m_intent = new Intent();
                m_intent.setAction("ROOM_LIST_REFRESH");
                context.sendBroadcast(m_intent);

                if (!message.userId.equals(UserSession.userId) && !unread) {
                    // A notification is built here only up to SDK level 30, when the global
                    // "pushenable" preference (default true) and the room's isPush flag are both
                    // set.
                    if (Build.VERSION.SDK_INT <= 30) {
                        boolean push = RoomManager.getInstance().getRoom(room.roomId).isPush;
                        if (ChatCommonHelper.getPref(context, "pushenable", true)) {
                            if (push) {
                                String pushContent = "";
                                // Type "7" is shown as the word "emoticon" instead of the message
                                // body.
                                if (message.type.equals("7")) {
                                    pushContent = "emoticon";
                                } else {
                                    pushContent = message.msg;
                                }

                                // The CPU wake lock is taken before the notification runnable is
                                // posted to mainHandler.
                                GCMIntentService.acquireCpuWakeLock(context);

                                int pushAlert = ChatCommonHelper.getRoomIndex(room.roomId);
                                Logger.debug("room.room_id : " + room.roomId);
                                String senderName = room.getMemberName(message.userId);

                                mainHandler.post(new PushNotifier(
                                        context,
                                        room.roomId,
                                        senderName,
                                        pushContent,
                                        pushAlert,
                                        room.roomTitle,
                                        Multi_Dex.totalUnreadCount));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    //메시지 삭제시 해당 메시지 제거 후 응답
    @Override
    public void onMessageReceived(HashMap<String, String> value) {
        try {
            // The map comes from the server's delete event; MsgStatus "3" is set on it before it
            // is passed to chatDb.deleteChatMessages.
            String cMsgSeq = value.get("MsgSeq");
            String cRoomID = value.get("RoomID");
            value.put("MsgStatus", "3");     // MsgStatus가 3인(삭제 상태) 메시지 삭제처리
            //db 메시지 삭제후 roomlist에서 해당 메시지 삭제처리
            if (chatDb.deleteChatMessages(cRoomID, UserSession.compId, value) > 0) {
                RoomInfo rRoomInfo = RoomManager.getInstance().getRoom(cRoomID);

                if (rRoomInfo != null) {
                    // A missing or non-numeric MsgSeq throws here, and the catch below only logs
                    // it.
                    if (rRoomInfo.lastMsgSeq == Long.valueOf(cMsgSeq)) {
                        //해당 메시지의 마지막 메시지를 리스트에서 지워주는 로직
                        rRoomInfo.lastMsg = getString(R.string.chat_msg_deleted); //삭제된 메시지입니다.
                        RoomManager.getInstance().reloadRoomList();
                    }
                    //roomlist refresh broadcast (the open room shows any deleted message)
                    Intent intent = new Intent();
                    intent.setAction("ROOM_LIST_REFRESH_SOCKET");
                    context.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            Logger.debug("response_Chat_MessageDelete error : " + e.toString());
        }
    }

    @Override
    public void onLoginResult(Boolean cResult) {
        try {
            Logger.debug("response_Room_Auth : " + cResult + " | active_room_id_ : " + Multi_Dex.currentRoomId);
                if (cResult) {
                    SocketCommon.socket.setDisconnectListener(this);
                    if (keepAliveThread != null) {
                        keepAliveThread.stopRunning();
                        keepAliveThread = null;
                    }
                    keepAliveThread = new HeartBeatThread();
                    keepAliveThread.start();

                    SocketCommon.running = true;
                    Logger.debug("active_room_id_ : " + Multi_Dex.currentRoomId);

                    // A zero delay still defers the refresh to a later turn of the main looper,
                    // off the socket callback's thread.
                    new Handler(Looper.getMainLooper())
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ChatCommonHelper.refreshRoomList(
                                        AppLog.appContext,
                                        UserSession.userId,
                                        UserSession.compId,
                                        UserSession.loginName,
                                        chatDb,
                                        null,
                                        true);
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                            }
                        }, 0);
                } else {
                    // With this flag set, checkNetwork does not stop at a connected socket, and
                    // reconnectSocket runs the PIN login before the next connection.
                    Multi_Dex.tokenUpdateRequired = true;
                    SocketIntentService.checkNetwork();
                }
        } catch (Exception e) {
        }
    }

    /**
     * Result callback for requestRoomMessageBySeq; the result is dropped.
     */
    private static void
    ignoreResponse(Boolean ignoredResult) {
    }

    /**
     * Callback of the PIN login started in reconnectSocket; the session value it receives is not
     * used.
     */
    private static void clearTokenUpdateFlag(String ignoredSession) {
        Multi_Dex.tokenUpdateRequired = false;
    }

    /**
     * Called from the Runnable posted after a successful ping; requestReconnect's result is
     * discarded.
     */
    private static void requestReconnectService() {
        requestReconnect();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The data source is built from UserSession before dispatch, so the extras in the
            // REQ_ROOM_MSG branch only matter when this construction did not happen.
            if (roomDataSource == null) {
                roomDataSource = new RoomDataSource(
                    context,
                    UserSession.userId,
                    UserSession.compId,
                    UserSession.loginName);
            }

            if (intent != null) {
                final String user_id_ = intent.getStringExtra("id");
                final String comp_id_ = intent.getStringExtra("comp_id");
                final String loginToken = intent.getStringExtra("login_token");
                final String room_id = intent.getStringExtra("room_id");
                final String room_seq = intent.getStringExtra("seq");
                String action = intent.getAction();

                Logger.debug("SocketIntentService Action : " + action);

                if (action.equals("REQ_ROOM_MSG")) {

                    if (roomDataSource == null) {
                        roomDataSource = new RoomDataSource(
                            this, user_id_, comp_id_, loginToken);
                    }

                    roomDataSource.requestRoomMessageBySeq(
                        room_id,
                        room_seq,
                        comp_id_,
                        SocketIntentService::ignoreResponse);

                } else if (action.equals("REQ_ROOM_MSG_END")) {
                    Intent m_intent = new Intent();
                    m_intent.setAction("ROOM_LIST_REFRESH_SOCKET");
                    context.sendBroadcast(m_intent);
                } else if (action.equals("SOCKET_START")) {
                    Logger.debug("UserInfo.UserID : " + UserSession.userId);
                    Logger.debug("UserInfo.CompanyID : " + UserSession.compId);

                    final String userId = UserSession.userId;
                    final String compId = UserSession.compId;
                    // Without a user and company id no request is sent, and the socket stays down
                    // until another start.
                    if (userId != null && compId != null) {
                        SocketCommon.requestServerInfo(userId, compId, this);
                    }

                } else if (action.equals("SOCKET_RECONNECT")) {
                    Logger.debug("SOCKET_RECONNECT : " + UserSession.sessionToken +
                        ":" + UserSession.userLevel);
                    Logger.debug("thread: " + Thread.currentThread().getName());

                    // A userLevel of 0 means no port is stored, as after resetState, so the
                    // address is asked for again through SOCKET_START.
                    if (UserSession.sessionToken != null &&
                        UserSession.userLevel != 0) {

                        if (SocketCommon.createAuthSocket(
                            this,
                            UserSession.sessionToken,
                            UserSession.userLevel) != null)
                        {
                            SocketCommon.requestRoomAuth(
                                UserSession.userId, UserSession.loginName, "", UserSession.compId);
                        }
                    } else {
                        startSocketService(context);
                    }

                } else if (action.equals("SYNC_ROOM_MESSAGE")) {
                    Intent m_intent = new Intent();
                    m_intent.setAction("ROOM_LIST_REFRESH_SOCKET");
                    context.sendBroadcast(m_intent);
                }
            }
        } catch (Exception e) {
            Logger.debug("ExceptionExceptionException : ");
        }
    }

    @Override
    public void onError(String userID, String userStatus2) {
        Logger.debug("response_User_Status2Info - userID : " + userID + " status2 : " + userStatus2);
        try {
            chatDb.setUserStatus2(userID, userStatus2);
            Intent intent = new Intent();
            if (userID.equals(UserSession.userId)) {
                UserSession.status2 = userStatus2;
                DetailUserInfo userInfo = Multi_Dex.userInfoCache.get(UserSession.userId);
                userInfo.status2 = userStatus2;

                intent.setAction("CODE_MY_PROFILE");
            } else {
                intent.setAction("GROUP_LIST_REFRESH");
            }
            context.sendBroadcast(intent);

        } catch (Exception e) {
            Logger.debug("response_User_Status2Info error : " + e.toString());
        }
    }

    @Override
    public void onRoomJoin(String roomId, String userId) {
        Logger.debug("response_Room_Exit : " + roomId + " userId : " + userId);

        try {
            if (userId.equals(UserSession.userId)) {
                RoomManager.getInstance().removeRoom(roomId);
                chatDb.deleteChatData(roomId, UserSession.compId);
            } else {
                RoomInfo room = RoomManager.getInstance().getRoom(roomId);
                if (room != null) {
                    room.members.get(userId).exitRoom = true;
                    room.defaultRoomName = getResources().getString(R.string.chat_title_no);
                    room.unknownMemberName = getResources().getString(R.string.chat_title_unknown);
                    room.updateRoomTitle();
                }
            }
            Intent m_intent = new Intent();
            m_intent.setAction("ROOM_LIST_REFRESH");
            context.sendBroadcast(m_intent);
        } catch (Exception e) {
            Logger.debug("ExceptionExceptionException : response_room_info");
        }
    }

    @Override
    public void onRoomEvent(String mSeq, String roomId, String userId) {
        try {
            RoomInfo ri = RoomManager.getInstance().getRoom(roomId);
            if (ri != null) {
                RoomMember rm = ri.getMember(userId);
                if (rm != null) {
                    rm.nowMseq = Long.parseLong(mSeq);
                }
            }

            if (UserSession.userId.equals(userId)) {
                Intent m_intent = new Intent();
                m_intent.setAction("ROOM_LIST_REFRESH_SOCKET");
                context.sendBroadcast(m_intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onJsonReceived(JSONObject json) {

        Logger.debug("TARGET JSON DATA : " + json);

        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = json.getString(key);
                String values[] = value.split("\\|");
                if (values.length > 1) {
                    String target_room_id = "";
                    if (values[0] != null) {
                        target_room_id = values[0];
                    }
                    RoomInfo room = RoomManager.getInstance().getRoom(target_room_id);
                    if (room != null) {
                        String room_seq = "" + room.lastMsgSeq;
                        Logger.debug("TARGET ROOM ID : " + target_room_id + " | SEQ : " + room_seq);
                        roomDataSource.syncRoomMessageBySeq(target_room_id, room_seq, UserSession.compId);
                        Intent m_intent = new Intent();
                        m_intent.setAction("ROOM_LIST_REFRESH");
                        context.sendBroadcast(m_intent);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
