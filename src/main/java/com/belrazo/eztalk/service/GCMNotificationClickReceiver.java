package com.belrazo.eztalk.service;

import android.app.IntentService;
import android.content.Intent;

import com.belrazo.eztalk.EZTalkChatMainActivity;
import com.belrazo.eztalk.EZTalkMainActivity;
import com.belrazo.eztalk.EZTalkSplashActivity;
import com.belrazo.eztalk.common.util.Logger;
import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.core.ChatConfig;
import com.belrazo.eztalk.core.PrefUtil;
import com.belrazo.eztalk.core.chat.ChatHistoryRepository;
import com.belrazo.eztalk.core.chat.ChatRoomInfo;
import com.belrazo.eztalk.net.ChatRoomManager;

/*******************************************************************************
 * Push Click Receiver
 ******************************************************************************/
public class GCMNotificationClickReceiver extends IntentService {

    /**
     * IntentService runs each click intent on its own worker thread, one at a time.
     */
    public GCMNotificationClickReceiver() {
        super("GCMNotificationClickReceiver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Logger.log("GCMNotificationClickReceiver : {" + PrefUtil.bundleToString(intent.getExtras()) + "}");

            boolean isLockEnable = PrefUtil.getBoolean(getApplicationContext(), "lockenable", false);
            // True when the user may skip the PIN screen. With the lock on, this needs the lock to
            // have been passed. With the lock off, no re-login may be pending.
            boolean isLockFlag = false;
            if(isLockEnable)
                isLockFlag = Multi_Dex.isLockPassed;
            else
                isLockFlag = !Multi_Dex.needRelogin;

            // The socket is only touched when the app is already running. An existing connection
            // is reconnected. Otherwise the service is started and a socket login follows.
            if(isLockFlag && Multi_Dex.isAppRunning == true) {
                boolean alive = false;

                if(ChatRoomManager.connection == null){
                    alive = false;
                    SocketIntentService.startSocketService(getApplicationContext());
                }else{
                    alive = true;
                    SocketIntentService.reconnectSocket();
                }
                Multi_Dex.needRelogin = false;
                if(alive == false){
                    SocketIntentService.loginSocket();
                }
            }

            // Without ROOMID the room list opens. Access allowed goes straight to the main screen;
            // otherwise the splash screen handles login first.
            if(!intent.hasExtra("ROOMID")) {
                Intent gcm;

                if (isLockFlag) {
                    Logger.log("=======================================");
                    Logger.log("푸시 클릭 후 핀로그인 없이 대화방 목록 출력");
                    Logger.log("=======================================");

                    gcm = new Intent(this, EZTalkMainActivity.class);
                } else {
                    Logger.log("=======================================");
                    Logger.log("푸시 클릭 후 핀로그인 후 대화방 목록 출력");
                    Logger.log("=======================================");

                    gcm = new Intent(this, EZTalkSplashActivity.class);
                }
                // NEW_TASK is required when starting an activity from a service. CLEAR_TOP with
                // SINGLE_TOP reuses a running instance instead of stacking a new one.
                gcm.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                gcm.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                gcm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(gcm);

                // 하단탭 대화방 목록으로 이동
                Intent chatlistBroad = new Intent();
                chatlistBroad.setAction("ACTION_SELECT_TAP_ROOM_LIST");
                sendBroadcast(chatlistBroad);
                // Index 1 is stored so the room-list tab is shown next time.
                PrefUtil.setInt(this, "last_tap_position", 1); //탭 위치 리스트로 설정

            } else {

                String roomId = intent.getStringExtra("ROOMID");
                // Stored globally so other screens can tell which room the push opened.
                Multi_Dex.pushRoomId = roomId;
                Intent gcm;

                if (isLockFlag) {
                    Logger.log("=======================================");
                    Logger.log("푸시 클릭 후 핀로그인 없이 대화방 입장 " + isLockEnable + " | " + Multi_Dex.isLockPassed );
                    Logger.log("=======================================");
                    SocketIntentService.enterRoom(roomId, ChatConfig.userId);

                    gcm = new Intent(this, EZTalkChatMainActivity.class);

                    if((isLockEnable == true) ||  (Multi_Dex.isLockPassed == true)){

                    }else{
                        gcm = new Intent(this, EZTalkSplashActivity.class);
                    }

                } else {
                    Logger.log("=======================================");
                    Logger.log("푸시 클릭 후 핀로그인 후 대화방 입장");
                    Logger.log("=======================================");
                    ChatRoomManager.joinRoom(roomId);

                    try{Thread.sleep(300);}catch (Exception es){}

                    ChatRoomManager.syncRoom(roomId);

                    gcm = new Intent(this, EZTalkSplashActivity.class);
                }

                gcm.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                gcm.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                gcm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                gcm.putExtra("chatRoomId", roomId);
                gcm.putExtra("chatMode", 2);

                // startId and maxSeq are passed as strings, and only when the repository is
                // present and knows the room.
                if(ChatHistoryRepository.getInstance() != null) {
                    ChatRoomInfo room = ChatHistoryRepository.getInstance().getRoom(roomId);
                    if(room != null) {
                        gcm.putExtra("chatStartID", String.valueOf(room.startId));
                        gcm.putExtra("maxseq", String.valueOf(room.maxSeq));
                    }
                }
                startActivity(gcm);

                if(Multi_Dex.isAppRunning == true) {
                    // 하단탭 대화방 목록으로 이동
                    Multi_Dex.selectRoomListTab = true;
                    Intent chatlistBroad = new Intent();
                    chatlistBroad.setAction("ACTION_SELECT_TAP_ROOM_LIST");
                    sendBroadcast(chatlistBroad);
                }
            }


        } catch (Exception e) { }

    }
}
