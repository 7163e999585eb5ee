/*
 * Processes push intents on the IntentService worker thread. runIntentInService retargets the
 * received broadcast intent to this service, onHandleIntent passes intents with the C2DM receive
 * action to processPushMessage, and that method decides whether to notify. A message that is
 * notified wakes the device, resolves the room name and unread count through RoomDataSource and
 * ChatDatabase, and posts a PushNotifier to the main thread. It then syncs newer messages and,
 * when the app is not in the foreground, room members. Static fields shared across calls hold the
 * context set by the broadcast receiver and the wake locks guarded by lock.
 */
package com.belrazo.eztalk.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import app.push.LogWriter;
import app.push.PushNotifier;

import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.List;

import app.data.RoomDataSource;

import app.chat.common.ChatCommonHelper;
import app.chat.common.ValueCallback;
import app.chat.common.UserSession;

import app.db.ChatDatabase;

import app.security.Logger;

import app.util.StringCodec;

public class GCMIntentService extends IntentService {

    private final static String TAG = "GCMIntentService";
    /**
     * Set by the receiver through setAppContext; processPushMessage reads every preference and
     * system service through this field rather than through the service's own context.
     */
    private static Context appContext;
    private final static Object lock = GCMIntentService.class;
    private static PowerManager.WakeLock wakeLock;
    private static PowerManager.WakeLock cpuWakeLock;
    private Handler handler = null;

    /**
     * 생성자
     */
    public GCMIntentService() {
        super("GCMIntentService");
        // The constructor runs on the main thread, so this handler posts there rather than to the
        // worker thread that runs onHandleIntent.
        handler = new Handler();
    }

    /**
     * setAppContext (Application Context 저장)
     *
     * @param context
     */
    public static void setAppContext(Context context){
        appContext = context;
    }

    /**
     * 화면을 깨우는 WakeLock을 10초 동안 획득한다
     */
    public static void acquireCpuWakeLock(Context context) {
        // Returns at once when cpuWakeLock is already held; otherwise it acquires a new lock with
        // a 10000 ms timeout, which the system releases by itself after ten seconds. Failures are
        // written through LogWriter instead of being thrown.
        try {

            if (cpuWakeLock != null )
                return;

            // ACQUIRE_CAUSES_WAKEUP | 0x80
            ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(268435584, "PowerManager").acquire(10000L);

            if (cpuWakeLock != null) {
                cpuWakeLock.release();
                cpuWakeLock = null;
            }
        }
        catch (Exception e) {
            new LogWriter(appContext, TAG, "acquireCpuWakeLock", e.toString());
        }
    }


    /**
     * Process Push Message (새로운 메세지가 도착하면 처리하는 함수)<br>
     * 새로운 메세지를 처리하면서 필요한 데이터를 조합하고 Push Notification을 전송한다
     *
     * @param intent
     */
    private void processPushMessage(Intent intent) {
        // Any exception below is caught and logged, so the worker goes on to the next queued
        // intent.
        Logger.debug("MainService : " + intent.getAction());

        //try to process message
		try {
            //get tools
            ChatDatabase db = ChatDatabase.getInstance();

            //set user id and comp id
            final String curUserId = ChatCommonHelper.getPref(appContext, "curUserId", null);
            final String curCompId = ChatCommonHelper.getPref(appContext, "curCompId", null);
            final String endPoint = ChatCommonHelper.getPref(appContext, "loginToken", null);

            Logger.debug("intent.getExtras() : " + ChatCommonHelper.bundleToString(intent.getExtras()));

            String roomId = intent.getStringExtra("room_id");
            String seq = intent.getStringExtra("seq");
            String sendName = intent.getStringExtra("send_name");

            String userId = intent.getStringExtra("user_id");
            String msg = intent.getStringExtra("msg");

            // user_id arrives encoded, as in the receiver, and has to be decoded before it is
            // compared with curUserId.
            if(userId != null) {
                userId = StringCodec.decode(userId);
            }

            //show debug log
            Logger.debug("mRoomId : " + roomId + " | mMessageId : " + seq + " | mUserName : " + sendName + " | mMsg : " + msg + " | mUserID : " + userId);

            // room data source define
            final RoomDataSource roomDataSource = new RoomDataSource(GCMIntentService.this, curUserId, curCompId, endPoint);

            // The notification is suppressed only when the message belongs to the current room and
            // that room is not the selected one; for example, with current=A and selected=B, a
            // push for A is suppressed, while a push for B, or for A when A is also selected,
            // still notifies.
            boolean isMutedRoom = false;
            boolean isBlindRoom = false;

            // Multi_Dex 클래스에 저장된 방 ID와 비교하여 처리한다.
            if (roomId != null) {

                if (roomId.equals(Multi_Dex.currentRoomId))
                    isMutedRoom = true;

                if(roomId.equals(Multi_Dex.selectedRoomId)){
                    isBlindRoom = true;
                }
            }

            // 1. Push 설정이 켜져있고 (load from preference)
            // 2. 메세지가 도착했고 (msg가 비어있는 경우에 대한 예외처리)
            // 3. 본인이 보낸 메세지가 아니고
            // 4. 메세지가 온 목적지의 roomId가 음소거된 방이 아닌 경우
            if (ChatCommonHelper.getPref(appContext, "pushenable", true)
                    && !TextUtils.isEmpty(msg) && !curUserId.equals(userId) && !(isMutedRoom == true && isBlindRoom == false)) {
                // Wakes the device for up to ten seconds before the notification is built.
                acquireCpuWakeLock(appContext);

                // Register Room Index and Get index for triggering push notification
                int notificationIdx = ChatCommonHelper.getRoomIndex(roomId);
                Logger.debug("notificationIdx : " + notificationIdx);

                // Check Room Name If Empty And Get Room Name with Database
                String roomName = db.getRoomName(roomId);

                // 방 정보가 없으면 사용자 정보를 설정하고 방 목록을 저장한다
                if (roomName == null) {

                    // The room is unknown locally, so the static session is filled from
                    // preferences, the first page of the room list is fetched and stored, and the
                    // name is then read again.
                    UserSession.userId = curUserId;
                    UserSession.compId = curCompId;
                    UserSession.userIdHash = StringCodec.hash(curUserId);
                    UserSession.compIdHash = StringCodec.hash(curCompId);

                    db.addUserAndDept(roomDataSource.getRoomList(0));
                }

                roomName = db.getRoomName(roomId);
                String msgTitle = roomDataSource.getRoomTitle(String.valueOf(1), roomName);

                // The unread total is passed with the rest of the message data to PushNotifier,
                // which runs on the main thread through handler.
                int safeUnreadCount = roomDataSource.getUserUnReadCountAll(curUserId, curCompId);

                Logger.debug("PUSH UNREAD COUNT_API : " + safeUnreadCount + " [ " + curUserId + " ] | [ " + curCompId + " ]");

                // Trigger Push Notification
                handler.post(new PushNotifier(appContext, roomId, sendName, msg, notificationIdx, msgTitle, safeUnreadCount));



                // check app is running in background
                ActivityManager am = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

                // Defaults to true, so a null process list, or no foreground entry for the app's
                // package, counts as background.
                boolean isBackground = true;

                if(processes != null) {
                    for(int i=0;i<processes.size();i++) {
                        ActivityManager.RunningAppProcessInfo pInfo = processes.get(i);

                        if(pInfo.processName.equals("com.belrazo.eztalk") && pInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            isBackground = false;
                            break;
                        }
                    }
                }




                // Syncing needs both a room id and a message seq; without them only the
                // notification is shown.
                if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(seq)) {
                    // A final copy is needed because isBackground is reassigned in the loop, and
                    // the lambda below can only capture an effectively final value.
                    final boolean background = isBackground;

                    String lastMsgSeq = db.getLastMessageSeq(roomId, curCompId);
                    // A room with no stored messages syncs from seq "0".
                    if(lastMsgSeq == null){
                        lastMsgSeq = "0";
                    }


                    // Fetches messages after the last stored seq and inserts them only when the
                    // result is non-empty; member rows are refreshed only in the background case,
                    // and each callback catches its own exceptions.
                    roomDataSource.getRoomMessageBySeq(roomId, lastMsgSeq, curCompId, messages -> {
                        try {

                            if(messages != null && messages.size() > 0) {
                                db.insertRows("TBL_MSG_MASTER", messages);
                            }

                            if(background) {
                                roomDataSource.getRoomMemberSeqByPush(roomId, curCompId, members -> {
                                    try {

                                        db.insertRows("TBL_ROOMMEMBER_MASTER", members);
                                    }
                                    catch (Exception e) {
                                        Logger.debug("getRoomMemberSEQ_ByPush error : " + e);
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
            else if(isMutedRoom == true && isBlindRoom == false){
                // Reached when the notification is suppressed, and also when push is disabled or
                // the message is empty but the room is current and not selected. Messages are
                // refreshed, each progress callback broadcasts UPDATE_MY_READ_COUNT, and onResult
                // is ignored.
                roomDataSource.getRoomMessagesByIdAsync(curUserId, curCompId, false, new ValueCallback() {
                    @Override
                    public void onProgress (int progress) {

                        Intent i = new Intent();
                        i.setAction("UPDATE_MY_READ_COUNT");

                        appContext.sendBroadcast(i);
                    }

                    @Override
                    public void onResult (Object result) {

                    }
                });
            }
		}
		catch (Exception e) {
            Logger.logWithCaller("GCM IntentService -> " + e.toString());
		}
	}

    /**
     * Run Intent As A Service
     *
     * @param context
     * @param intent
     */
    public static void runIntentInService(Context context, Intent intent) {
        try {

            Logger.debug("runIntentInService : " + lock);

            // setClass keeps the broadcast's action and extras, which onHandleIntent relies on to
            // recognize the C2DM receive action.
            intent.setClass(context, GCMIntentService.class);
            context.startService(intent);
        }
        catch(Exception e) {
            // A failure to start the service is logged, not rethrown, so the receiver still goes
            // on to set its result.
            Logger.logException(e);
        }
    }

    /**
     * Handle GCM Message (GCMBroadCastReceiver에서 전달된 push 메세지를 처리한다)<br>
     *
     * @param intent
     */
    @Override
    public final void onHandleIntent(Intent intent) {

        Logger.debug("onHandleIntent");

        try {
            // Intents with any other action are ignored; a null action throws here and is logged
            // through LogWriter.
            if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                processPushMessage(intent);
            }
        } catch(Exception e) {

            // There was an error
            new LogWriter(appContext, TAG, "onHandleIntent", e.toString());
        } finally {

            // Runs after every intent, whether or not it succeeded, and releases wakeLock under
            // the shared lock if one is held.
            synchronized(lock) {
                if(wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        }
    }

    /**
     * onStartCommand
     *
     * @param intent
     * @param flags
     * @param startId
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.debug("onStartCommand");

        // The superclass queues the intent so that onHandleIntent runs it on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
