/*
 * Handles a tap on a push notification on the IntentService worker thread. It first decides
 * whether the user may skip the PIN screen: with the lock enabled this requires the lock check to
 * have passed, and otherwise that no relogin is pending. When access is granted and the app is in
 * the foreground, it revives the socket connection. It then opens the room list, or the tapped
 * room when the intent carries ROOMID, going through the splash activity when access is not
 * granted, and signals the room-list tab by broadcast. Any exception is logged and swallowed.
 */
package com.belrazo.eztalk.service;

import android.app.IntentService;
import android.content.Intent;

import com.belrazo.eztalk.EZTalkChatMainActivity;
import com.belrazo.eztalk.EZTalkMainActivity;
import com.belrazo.eztalk.EZTalkSplashActivity;
import com.belrazo.eztalk.common.util.Multi_Dex;

import app.chat.common.ChatCommonHelper;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.security.Logger;
import app.socket.SocketCommon;

/*******************************************************************************
 * Push Click Receiver
 ******************************************************************************/
public class GCMNotificationClickReceiver extends IntentService {

    public GCMNotificationClickReceiver() {
        super("GCMNotificationClickReceiver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Logger.debug("GCMNotificationClickReceiver : {" + ChatCommonHelper.bundleToString(intent.getExtras()) + "}");

            boolean isLockEnable = ChatCommonHelper.getPref(getApplicationContext(), "lockenable", false);
            boolean accessGranted = false;
            if(isLockEnable)
                accessGranted = Multi_Dex.isLockChecked;
            else
                accessGranted = !Multi_Dex.needRelogin;

            // Only a socket that did not exist gets a login call after being started; an existing
            // one is just reconnected. needRelogin is cleared in both cases once access is granted
            // in the foreground.
            if(accessGranted && Multi_Dex.isForeground == true) {
                boolean alive = false;

                if(SocketCommon.socket == null){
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

            // Without ROOMID the target is the room list, and the room-list tab position 1 is
            // saved to preferences after the broadcast.
            if(!intent.hasExtra("ROOMID")) {
                Intent activityIntent;

                if (accessGranted) {
                    Logger.debug("=======================================");
                    Logger.debug("푸시 클릭 후 핀로그인 없이 대화방 목록 출력");
                    Logger.debug("=======================================");

                    activityIntent = new Intent(this, EZTalkMainActivity.class);
                } else {
                    Logger.debug("=======================================");
                    Logger.debug("푸시 클릭 후 핀로그인 후 대화방 목록 출력");
                    Logger.debug("=======================================");

                    activityIntent = new Intent(this, EZTalkSplashActivity.class);
                }
                // NEW_TASK is needed because the activity is started from a Service context.
                // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target and finishes
                // the activities above it.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(activityIntent);

                // 하단탭 대화방 목록으로 이동
                Intent chatlistBroad = new Intent();
                chatlistBroad.setAction("ACTION_SELECT_TAP_ROOM_LIST");
                sendBroadcast(chatlistBroad);
                ChatCommonHelper.putPref(this, "last_tap_position", 1); //탭 위치 리스트로 설정

            } else {

                String roomId = intent.getStringExtra("ROOMID");
                // Saved in the shared Multi_Dex state, and also passed below as the chatRoomId
                // extra.
                Multi_Dex.pushRoomId = roomId;
                Intent activityIntent;

                if (accessGranted) {
                    Logger.debug("=======================================");
                    Logger.debug("푸시 클릭 후 핀로그인 없이 대화방 입장 " + isLockEnable + " | " + Multi_Dex.isLockChecked );
                    Logger.debug("=======================================");
                    SocketCommon.requestEnterRoom(roomId);

                    activityIntent = new Intent(this, EZTalkChatMainActivity.class);

                    // With the lock disabled, accessGranted already required needRelogin to be
                    // false, and the foreground block may have cleared it again. The splash
                    // fallback is taken only if the flag is true at this point.
                    if((isLockEnable == true) ||  (Multi_Dex.needRelogin == false)){

                    }else{
                        activityIntent = new Intent(this, EZTalkSplashActivity.class);
                    }

                } else {
                    Logger.debug("=======================================");
                    Logger.debug("푸시 클릭 후 핀로그인 후 대화방 입장");
                    Logger.debug("=======================================");
                    SocketCommon.requestEnterRoom(roomId);

                    // Blocks this worker thread for 300 ms between the enter request and the room
                    // sync; an interruption is ignored.
                    try{Thread.sleep(300);}catch (Exception es){}

                    SocketIntentService.syncRoom(this, roomId);

                    activityIntent = new Intent(this, EZTalkSplashActivity.class);
                }

                activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.putExtra("chatRoomId", roomId);
                // When the room is known locally, its startMseq and roomMaxMseq are added as
                // strings, so they must be read with getStringExtra rather than as numbers.
                activityIntent.putExtra("chatMode", 2);

                if(RoomManager.getInstance() != null) {
                    RoomInfo room = RoomManager.getInstance().getRoom(roomId);
                    if(room != null) {
                        activityIntent.putExtra("chatStartID", String.valueOf(room.startMseq));
                        activityIntent.putExtra("maxseq", String.valueOf(room.roomMaxMseq));
                    }
                }
                startActivity(activityIntent);

                // In the ROOMID path the tab broadcast is sent only in the foreground, and the
                // selectRoomListTab flag is set as well.
                if(Multi_Dex.isForeground == true) {
                    // 하단탭 대화방 목록으로 이동
                    Multi_Dex.selectRoomListTab = true;
                    Intent chatlistBroad = new Intent();
                    chatlistBroad.setAction("ACTION_SELECT_TAP_ROOM_LIST");
                    sendBroadcast(chatlistBroad);
                }
            }


        } catch (Exception e) {
            Logger.logException(e);
        }

    }
}
