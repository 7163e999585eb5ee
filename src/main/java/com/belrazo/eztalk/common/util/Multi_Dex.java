package com.belrazo.eztalk.common.util;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belrazo.eztalk.service.SocketIntentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.chat.list.DeptNaviAdapter;
import app.chat.common.ActivityLifecycleTracker;
import app.chat.common.ChatCommonHelper;
import app.chat.common.NetworkCallbackRegistrar;
import app.chat.common.UserSession;
import app.db.ChatDatabase;
import app.grouplist.DeptListFragment;
import app.grouplist.GroupListFragment;
import app.grouplist.RoomListFragment;
import app.grouplist.SettingFragment;
import androidx.multidex.MultiDex;
import app.security.Logger;
import app.chat2.DetailUserInfo;
import app.socket.SocketCommon;

/**
 * Application class holding process-wide state in static fields and reacting when the app moves
 * between foreground and background.
 */
public class Multi_Dex extends Application {
    // 데이터 셋
    public static GroupListFragment groupListFragment;
    public static RoomListFragment roomListFragment;
    public static SettingFragment settingFragment;
    public static DeptListFragment deptListFragment;
    public static int counter;
    // 데이터 캐시
    public static HashMap<String, DetailUserInfo> roomCache = new HashMap<>();
    // 룸ID 목록
    public static HashSet<String> roomIds = new HashSet<>();
    // 커넥팅 플래그
    public static boolean isConnecting = false;
    // 사용자 아이디
    public static String userId = "";
    // 현재 채팅방 아이디
    public static String currentRoomId = "";
    // 펜딩 채팅방 아이디
    public static String pendingRoomId = "";
    // 최초 부트 플래그
    public static boolean isStartupPending = true;
    // 잠금설정 검사 했는지 여부
    public static boolean isLockChecked = false;
    // 최후 방 선택
    public static String lastRoomId = "";
    // 선택 방아이디
    public static String selectedRoomId = "";
    // 방 보임유무
    public static boolean isRoomVisible = false;
    // 푸시로 방이 열렸는지 여부
    public static boolean isRoomOpenedFromPush = false;
    // 백그라운드 플래그
    public static boolean isInBackground = false;
    // 잠금 스킵
    public static boolean isLockSkipped = false;
    public static boolean isFlagR = false;

    public static boolean isFlagS = false;
    public static boolean isFlagT = false;
    public static boolean isFlagU = false;
    public static boolean isFlagV = false;

    // 네비게이션 아이템 목록
    public static ArrayList<DeptNaviAdapter.NaviItem> naviItems = new ArrayList<>();

    public static boolean isForeground = false;

    // 토큰 정보
    public static String deviceToken = null;
    public static String unreadBadge = "0";
    // 푸시 메시지
    public static String pushMessage = "";
    public static boolean isReady = false;
    public static boolean isSplashDone = false;
    public static String pendingNotice = "";

    // 기본 상태값 (status2 가 없을 때)
    public static final String DEFAULT_STATUS = "0";
    // 대화방 생성 요청 플래그 (채팅 화면이 소비)
    public static boolean creatingRoom = false;
    // 새로 만든 대화방 아이디 / 첫 메시지를 보낸 대화방 아이디
    public static String createdRoomId = "";
    public static String firstMessageRoomId = "";
    // 대화방 목록 / 조직도 / 설정 다시 읽기 플래그
    public static boolean needRoomListRefresh = false;
    public static boolean organRefreshNeeded = false;
    public static boolean needReloadSetting = false;
    // 서버의 앱 버전
    public static String serverVersion = "";
    // 앱 업데이트 가능 여부
    public static boolean appUpdate = false;
    // 서버가 대화방별 푸시 설정을 보냈는지 여부
    public static boolean usePushSetting = false;
    // 푸시로 열 대화방 아이디
    public static String pushRoomId = "";
    // 로그인/스플래시 제어 플래그
    public static boolean forceLogin = false;
    public static boolean holdSplashNavigation = false;
    public static boolean needRelogin = false;
    public static boolean tokenUpdateRequired = false;
    public static boolean reconnectDisabled = false;
    public static boolean roomOpenRequested = false;
    public static boolean roomOpenHandled = false;
    public static boolean selectRoomListTab = false;
    public static boolean appPaused = false;
    // 대화방 목록 재시도 횟수
    public static int roomListRetryCount = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private ActivityLifecycleTracker activityLifecycleTracker;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e ( "Permisstion", "=======================================");
        Log.e ( "Permisstion", "Multi_Dex onCreate() ");
        Log.e ( "Permisstion", "=======================================");
        // 최초 부트 플래그
        isStartupPending = true;

        // 애플리케이션 초기화
        ChatDatabase.init(this.getApplicationContext());

        // The network callback is only registered on API 24 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // 네트워크 콜백 등록
            NetworkCallbackRegistrar.getInstance().registerNetworkCallback(this.getApplicationContext());
        }

        // Both callbacks share the static flags. isLockSkipped suppresses the network check, room
        // reset and socket disconnect for one cycle, and each foreground clears it.
        activityLifecycleTracker = new ActivityLifecycleTracker(Multi_Dex.this) {

            @Override
            protected void onForeground() {
                Logger.debug("applicationEnteredForeground");
                // No network check runs while isStartupPending is true. With lock enabled and no
                // skip, both room ids are cleared on return.
                isInBackground = false;
                // 잠금 스킵이 아닐때
                // 최초 부트가 아니어야 함
                if((!isStartupPending) && (!isLockSkipped)) {
                    // 네트워크 체크 기능 사용
                    SocketIntentService.checkNetwork();
                }

                // 잠금 설정 사용
                if(ChatCommonHelper.getPref(getBaseContext(), "lockenable", false)) {
                    if(!isLockSkipped) {
                        Logger.debug("잠금 설정 사용 ");
                        selectedRoomId = "";
                        currentRoomId = "";
                    }
                }
                // A lock skip lasts only until the next foreground.
                isLockSkipped = false;
            }
            @Override
            protected void onBackground() {
                isInBackground = true;
                // isRoomVisible is set true here and turned false only when a room is open and it
                // was opened from a push.
                isRoomVisible = true;

                // 현재 채팅방이 있으면 선택 방으로 기억함
                if(!currentRoomId.equals("")){
                    // The open room is remembered as selectedRoomId; with no open room the
                    // previous value is kept.
                    selectedRoomId = currentRoomId;

                    if(isRoomOpenedFromPush){
                        isRoomVisible = false;
                    }
                }

                if(SocketCommon.socket != null) {
                    if (!currentRoomId.equals("") && !isLockSkipped) {
                        // Chat-disable for the open room is sent before disconnecting, while the
                        // socket is still there.
                        SocketCommon.requestChatDisable(currentRoomId, UserSession.userId);
                    }

                    if (!isLockSkipped) {
                        SocketCommon.disconnect();
                    }
                }
                // 커넥팅 플래그 끔
                isConnecting = false;
                // isConnecting is cleared even when a lock skip kept the socket connected.
                isReady = true;
            }

        };
    }

    @Override
    public void onTrimMemory(int level) {
        // activityLifecycleTracker is set in onCreate, which runs before any onTrimMemory call.
        activityLifecycleTracker.onTrimMemory(level);
        super.onTrimMemory(level);
    }

}
