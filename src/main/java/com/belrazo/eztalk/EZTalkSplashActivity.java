/*
 * Runs the app's launch sequence and then hands off to login, PIN login or the main screen.
 * onCreate keeps any "ROOMID" extra in Multi_Dex.pendingRoomId, restores the saved user and
 * company ids into UserSession, and starts the permission request. A grant leads through
 * proceedToMain to a Data Saver check, a server info load with an emoticon token fetch, and a
 * version check. The version response either shows an update popup or calls goToNextScreen, which
 * picks the next activity on a timer thread. splashRunning and Multi_Dex.holdSplashNavigation
 * decide whether onResume may run that navigation again.
 */
package com.belrazo.eztalk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.chat.common.AppLog;
import app.chat.common.ChatCommonHelper;
import app.chat.common.PopupManager;
import app.chat.common.UserSession;
import app.chat2.EmoticonManager;
import app.data.AuthApi;
import app.data.EmoticonService;
import app.push.StringHolder;
import app.security.Logger;
import app.socket.SocketCommon;

import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.customview.ConfirmDialog;
import com.belrazo.eztalk.service.SocketIntentService;

import app.util.StringUtils;

import permission.PermissionCallback;
import permission.PermissionRequester;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EZTalkSplashActivity extends LocaleBaseActivity {
    /**
     * Delay in milliseconds before goToNextScreen's timer task runs.
     */
    private long mainDelay = 250; // 0.25 sec
    /**
     * Holds the pending navigation timer, so a later goToNextScreen call can cancel a task that
     * has not yet run instead of stacking a second navigation.
     */
    private Timer timer;

    // SPLASH WINDOW
    boolean splashRunning = true;

    /**
     * Builds only the initial state. Everything after the permission grant happens in callbacks,
     * so onCreate returns before any navigation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String alertMessage;

        Intent intent = getIntent();
        // Only this "ROOMID" key is kept, through Multi_Dex.pendingRoomId. goToNextScreen reads a
        // different extra key, "chatRoomId", and gives that one priority.
        String chatRoomID     = intent.getStringExtra("ROOMID");
        Logger.debug("onCreate Splash : " + chatRoomID);
        if(!TextUtils.isEmpty(chatRoomID)){
            Multi_Dex.pendingRoomId = chatRoomID;
        }

        String deviceID = ChatCommonHelper.getPref(this, "deviceID", "");
        Logger.debug("Splash DEVICE ID : " + deviceID);

        // Any non-null extra is shown, including an empty string.
        alertMessage = getIntent().getStringExtra("ALERT_MESSAGE");
        if (alertMessage != null) {
            Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT).show();
        }
        // 기기 저장된 아이디,컴퍼니아이디
        String savedUserId = ChatCommonHelper.getPref(EZTalkSplashActivity.this, "curUserId", null);
        String savedCompId = ChatCommonHelper.getPref(EZTalkSplashActivity.this, "curCompId", null);
        // loginName takes the stored "loginToken" value, not a name. The same restore runs again
        // in checkAuthAndUpdate, so prefs written in between are picked up before navigation.
        if (!TextUtils.isEmpty(savedUserId)) {
            UserSession.userId = savedUserId;
            UserSession.loginName = ChatCommonHelper.getPref(EZTalkSplashActivity.this, "loginToken", null); // the socket login sends it
        }
        if (!TextUtils.isEmpty(savedCompId)) {
            UserSession.compId = savedCompId;
        }

        // Permission callbacks drive the rest of the flow. A grant leads toward navigation and a
        // denial finishes the activity.
        requestPermissions();

        // Default emoticon packs load unconditionally, whatever the permission outcome.
        EmoticonManager emoticonManager = EmoticonManager.getInstance();
        emoticonManager.loadDefaultPacks();
    }

    /**
     * finishAffinity closes every activity of this task below and including the splash, and
     * System.exit then ends the process.
     */
    @Override
    public void onBackPressed() {
        Logger.debug("EZTalkLoginActivity onBackPressed()");
        this.finishAffinity();
        System.runFinalization();
        System.exit(0);
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------
    // 허용해야 되는 퍼미션들을 확인하여 다음단계 진행
    // 전화, 전화번호, 외부저장소 쓰기 권한 등 핸드폰 주요 권한 Permission 체크
    //----------------------------------------------------------------------------------------------
    private void requestPermissions() {
        //----------------------------------------------------------------------------------------------
        // Phone Permission 체크 [Start]
        //----------------------------------------------------------------------------------------------
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads().detectDiskWrites().penaltyLog().build();
        // Applies to the calling (main) thread: disk reads and writes there are only logged, never
        // fatal.
        StrictMode.setThreadPolicy(policy);
        // Set before the permission request, so later code using AppLog has an application
        // context.
        AppLog.appContext = getApplicationContext();

        // Five permissions are requested together. onDenied gives readable names to only
        // GET_ACCOUNTS, WRITE_EXTERNAL_STORAGE and READ_PHONE_STATE.
        String[] permissionArr = {
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.USE_FINGERPRINT,
        };

        // Uses the application context. onGranted continues the splash flow and onDenied ends it
        // with a toast.
        PermissionRequester.with(getApplicationContext())
                .setPermissionListener(new PermissionCallback() {

                    /*
                     * This method is called when the requested permission is granted.
                     */
                    @Override
                    public void onGranted() {
                        proceedAfterDelay();
                    }

                    /*
                     * This method is called when the requested permission is denied.
                     */
                    @Override
                    public void onDenied(ArrayList<String> deniedPermissions) {
                        // Joins the names in list order. For example, denied [READ_PHONE_STATE,
                        // GET_ACCOUNTS] gives "<phone text>, <accounts text>". A null or empty
                        // list leaves result as "".
                        String result = "";
                        if (deniedPermissions != null && deniedPermissions.size() > 0) {
                            for (int i = 0; i < deniedPermissions.size(); i++) {
                                if (!TextUtils.isEmpty(result)) result += ", ";

                                if (deniedPermissions.get(i).equals(Manifest.permission.GET_ACCOUNTS)) {
                                    result += getString(R.string.permission_GET_ACCOUNTS);
                                } else if (deniedPermissions.get(i).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    result += getString(R.string.permission_WRITE_EXTERNAL_STORAGE);
                                } else if (deniedPermissions.get(i).equals(Manifest.permission.READ_PHONE_STATE)) {
                                    result += getString(R.string.permission_READ_PHONE_STATE);
                                }
                            }
                        }
                        // The joined names fill the permission_exit format, and then the splash
                        // closes without navigating.
                        Toast.makeText(EZTalkSplashActivity.this, String.format(getString(R.string.permission_exit), result), Toast.LENGTH_LONG).show();
                        finish();
                    }
                })
                .setDeniedMessage(R.string.permission_refuse)
                .setPermissions(permissionArr)
                .check();
        //----------------------------------------------------------------------------------------------
        // Phone Permission 체크 [End]
        //----------------------------------------------------------------------------------------------
    }

    /**
     * Waits 250 ms on the looper of the thread that creates the Handler, then starts
     * proceedToMain.
     */
    private void proceedAfterDelay() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                proceedToMain();
            }
        }, 250);

    }

    /**
     * After splashRunning becomes false, every onResume (for example, returning from a popup's
     * target screen) also calls goToNextScreen, unless the forced update or Data Saver popup holds
     * navigation.
     */
    private void proceedToMain() {

        // SPLASH WINDOW OFF
        splashRunning = false;

        // The try only covers creating and posting the Runnable. An exception inside run() is
        // thrown later on the looper and is not caught here.
        try {

            // Posts to the main looper, so the Data Saver popup and the server check start on the
            // UI thread 100 ms after splashRunning turns false.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // DATA SAVER CHECK
                    if (!ensureDataSaverDisabled()) return;

                    // AUTHENTICATION , CHECK UPDATE
                    checkServer();
                }
            }, 100);

        } catch (Exception ex) {

            // A failure here shows the same server-error popup as a failed API info load, whose OK
            // button continues with goToNextScreen.
            Logger.logWithCaller("doMain error : " + ex.toString());
            showServerErrorDialog(R.string.splash_not_server);
            return;
        }
    }

    /**
     * Returns true when the flow may continue. When it returns false, navigation is held and the
     * only way on is the popup's OK button, which opens the settings screen and finishes the
     * splash.
     */
    private boolean ensureDataSaverDisabled() {
        if (isDataSaverOn()) {
            // While this popup shows, onResume must not navigate past it.
            Multi_Dex.holdSplashNavigation = true;
            // The popup's OK listener is replaced here, so this PopupManager instance must not be
            // serving another popup at the same time.
            PopupManager popupManager = PopupManager.getInstance(this);
            popupManager.setPopupProgress(R.string.splash_datasaver);

            popupManager.popup.setOkListener(view -> openDataSaverSettings(popupManager, view));
            popupManager.showPopup();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Before Android N, and on any unmetered network, this always returns false. A metered network
     * where the app is whitelisted also returns false, because only the ENABLED status sets the
     * flag.
     */
    private boolean isDataSaverOn(){
        Logger.debug("checkDataSaver");
        //--------------------------------------------------------------------------------
        // Data Saver is on only when the active network is metered and background data
        // is restricted (ConnectivityManager.getRestrictBackgroundStatus()).
        //--------------------------------------------------------------------------------
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isDataSaver = false;

        boolean isActiveNet = connectivityManager.isActiveNetworkMetered();
        Logger.debug("isActiveNet : " + isActiveNet);
        if(isActiveNet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int netStatus = connectivityManager.getRestrictBackgroundStatus();
            Logger.debug("netStatus : " + netStatus);
            if (netStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                // Data Saver on
                Logger.debug("RESTRICT_BACKGROUND_STATUS_ENABLED");
                isDataSaver = true;
            }
            else if(netStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED){
                Logger.debug("RESTRICT_BACKGROUND_STATUS_DISABLED");
            }
            else if(netStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED) {
                Logger.debug("RESTRICT_BACKGROUND_STATUS_WHITELISTED");
            }
        }

        Logger.debug("DATA SAVER : " + isDataSaver);
        return isDataSaver;
    }

    /**
     * One AuthApi instance serves both the info load and the later checkVersion call.
     */
    private void checkServer(){
        AuthApi authApi = new AuthApi(this);

        authApi.loadApiInfo(success -> onServerChecked(authApi, success));
    }

    /**
     * On success the emoticon token fetch is started but not awaited, and checkAuthAndUpdate runs
     * at once. On failure the server-error popup is shown instead.
     */
    private void onServerChecked(AuthApi authApi, Boolean success) {
        if (success) {
            EmoticonManager emoticonManager = EmoticonManager.getInstance();
            emoticonManager.fetchAuthToken(getApplicationContext(), new EmoticonManager.Callback() {
                @Override
                public void onResult(Object result) {
                    Logger.debug("GET EMOTICBOX AUTH TOKEN : " + (result != null ? "received" : "null"));
                    // The box load runs whether the token result was null or not.
                    new EmoticonService(getApplicationContext()).loadEmoticonBox(loaded -> onEmoticonBoxLoaded(loaded));
                }

                private static void onEmoticonBoxLoaded(Boolean loaded) {
                    // result is not used
                }
            });
            checkAuthAndUpdate(authApi);
        } else {
            showServerErrorDialog(R.string.splash_not_server);
        }
    }

    /**
     * Re-reads the saved ids so that UserSession reflects current prefs before the version check
     * leads to navigation.
     */
    private void checkAuthAndUpdate(AuthApi authApi) {

        Logger.debug("Authentication_UpdateCheck!");

        // 기기 저장된 아이디,컴퍼니아이디
        String savedUserId = ChatCommonHelper.getPref(EZTalkSplashActivity.this, "curUserId", null);
        String savedCompId = ChatCommonHelper.getPref(EZTalkSplashActivity.this, "curCompId", null);
        if (!TextUtils.isEmpty(savedUserId)) {
            UserSession.userId = savedUserId;
            UserSession.loginName = ChatCommonHelper.getPref(EZTalkSplashActivity.this, "loginToken", null); // the socket login sends it

        }
        if (!TextUtils.isEmpty(savedCompId)) {
            UserSession.compId = savedCompId;
        }

        // The response string goes to handleUpdateResponse, where a null or empty body means no
        // update info and navigation proceeds.
        authApi.checkVersion(response -> handleUpdateResponse(response));
    }

    /**
     * A missing key defaults to "". forcePopup "Y" takes priority over updatePopup. For example,
     * {"forcePopup":"N","updatePopup":"Y"} shows the optional popup and records the time, while {}
     * navigates directly.
     */
    private void handleUpdateResponse(String result) {
        if (!StringUtils.isEmpty(result)) {
            try {
                JSONObject resultObj = new JSONObject(result);

                String version = "";
                if (resultObj.has("appVer")) {
                    version = resultObj.getString("appVer");
                }

                // Stored globally even when appVer is absent, in which case the value is "".
                Multi_Dex.serverVersion = version;

                String forcePopup = "";
                if (resultObj.has("forcePopup")) {
                    forcePopup = resultObj.getString("forcePopup");
                }

                String updatePopup = "";
                if (resultObj.has("updatePopup")) {
                    updatePopup = resultObj.getString("updatePopup");
                }

                Logger.debug("FORCE POPUP : " + forcePopup + " | UPDATE POPUP : " + updatePopup);

                if (forcePopup.equals("Y")) {
                    showUpdatePopup(true);
                } else {
                    if (updatePopup.equals("Y")) {
                        showUpdatePopup(false);
                        // Saves the current epoch time in milliseconds, as a string, when the
                        // optional popup is shown.
                        ChatCommonHelper.putPref(this, "get_version_popup_time", String.valueOf(System.currentTimeMillis()));
                    } else {
                        goToNextScreen();
                    }
                }
            } catch (JSONException e) {
                Logger.debug("Authentication_UpdateCheck ERROR : " + e);
            }
        } else {
            goToNextScreen();
        }
    }

    /**
     * A forced update has only an OK button and holds navigation. An optional one adds Cancel and
     * clears the hold, so onResume may navigate.
     */
    private void showUpdatePopup(boolean forceUpdate) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setOkText(getString(R.string.common_ok));

        if (forceUpdate) {
            dialog.setContent(getString(R.string.splash_update_finish));
        } else {
            dialog.setContent(getString(R.string.splash_update_popup_confirm));
        }

        // Back presses and outside touches cannot close it, so the buttons are the only way out.
        dialog.setDialogCancelable(false);
        // While the forced popup shows, onResume must not navigate past it.
        Multi_Dex.holdSplashNavigation = forceUpdate;

        if (!forceUpdate) {
            dialog.setCancelText(getString(R.string.common_cancel));
        }

        // Listeners are attached and the dialog is shown in one place for both the forced and the
        // optional variant.
        showUpdateDialog(dialog);
    }

    /**
     * OK always leaves for the store and finishes the splash. Cancel dismisses the dialog and
     * continues to the next screen.
     */
    private void showUpdateDialog(final ConfirmDialog dialog) {
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                Intent goStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrazo.eztalk"));
                startActivity(goStore);

                finish();
            }
        });

        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining the optional update closes the popup and continues the normal navigation.
                dialog.dismiss();
                goToNextScreen();
            }
        });

        dialog.show();
    }

    /**
     * Dismisses the popup, sends the user to the system setting for background data restrictions
     * of this package, and closes the splash. holdSplashNavigation stays true.
     */
    private void openDataSaverSettings(PopupManager popupManager, View e){
        popupManager.dismissPopup();
        Intent intent = new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", Uri.parse("package:com.belrazo.eztalk"));
        startActivity(intent);
        finish();
    }

    /**
     * Does not repeat the server check. It dismisses the popup and navigates using only the stored
     * prefs.
     */
    private void retryAfterError(PopupManager popupManager, View e){
        popupManager.dismissPopup();
        goToNextScreen();
    }

    /**
     * Reuses the shared PopupManager with a new OK listener, so every shown server error continues
     * to navigation.
     */
    private void showServerErrorDialog(int message){
        PopupManager popupManager = PopupManager.getInstance(this);
        popupManager.setPopupProgress(message);

        popupManager.popup.setOkListener(view -> retryAfterError(popupManager, view));
        popupManager.showPopup();
    }

    /**
     * Cancelling the previous timer means only the latest call navigates. The task runs on the
     * Timer's background thread, mainDelay ms later.
     */
    private void goToNextScreen() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.timer = new Timer();

        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Both values are read inside the task, so prefs saved before it runs are seen.
                String token = ChatCommonHelper.getPref(EZTalkSplashActivity.this, "loginToken", null);
                String lockPassword = ChatCommonHelper.getPref(EZTalkSplashActivity.this, "LoginPinNumber", null);

                try {

                    // PIN login is the default target unless a branch below replaces it.
                    Intent myIntent = new Intent(EZTalkSplashActivity.this, EZTalkPinLoginActivity.class);

                    boolean lockEnabled = ChatCommonHelper.getPref(getApplicationContext(), "lockenable", false);

                    // 이동할 채팅방 아이디
                    String chatRoomId = getIntent().getStringExtra("chatRoomId");
                    Logger.debug("Splash goMain -> " + chatRoomId + " | " + Multi_Dex.pendingRoomId + " | " + Multi_Dex.selectedRoomId);
                    // Room priority is the "chatRoomId" extra, then Multi_Dex.pendingRoomId, then
                    // Multi_Dex.selectedRoomId. Only the extra is also forwarded on the intent.
                    if (!TextUtils.isEmpty(chatRoomId)) {
                        Logger.debug("SPLASH 1");
                        ChatCommonHelper.pendingRoom = new StringHolder(chatRoomId);
                        myIntent.putExtra("chatRoomId", chatRoomId);
                    } else if (!TextUtils.isEmpty(Multi_Dex.pendingRoomId)) {
                        Logger.debug("SPLASH 2 : " + Multi_Dex.pendingRoomId);
                        ChatCommonHelper.pendingRoom = new StringHolder(Multi_Dex.pendingRoomId);
                    } else if (!TextUtils.isEmpty(Multi_Dex.selectedRoomId)) {
                        Logger.debug("SPLASH 3 : " + Multi_Dex.selectedRoomId);
                        ChatCommonHelper.pendingRoom = new StringHolder(Multi_Dex.selectedRoomId);
                    }

                    // With the lock enabled, a stored token and PIN keep the PIN login screen.
                    // Missing either one leads to the full login screen.
                    if (lockEnabled) {

                        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(lockPassword)) {
                            myIntent = new Intent(EZTalkSplashActivity.this, EZTalkLoginActivity.class);
                        }
                    } else {
                        // If the user id is missing or forceLogin is set while both token and PIN
                        // exist, the target stays PIN login. For example, empty userId with both
                        // values present still opens PIN login.
                        if (TextUtils.isEmpty(UserSession.userId) || TextUtils.isEmpty(token) || TextUtils.isEmpty(lockPassword) || Multi_Dex.forceLogin == true) {
                            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(lockPassword)) {
                                myIntent = new Intent(EZTalkSplashActivity.this, EZTalkLoginActivity.class);
                            }
                        } else {
                            // 소켓이 없으면 소켓 서비스 시작, 있으면 네트워크 확인
                            if (SocketCommon.socket == null) {
                                // The thread only hops back to the UI thread, so the socket
                                // service is started on the main thread.
                                Thread handleSocket = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                SocketIntentService.startSocketService(getApplicationContext());
                                            }

                                        });
                                    }
                                });
                                handleSocket.start();
                            } else {
                                // With a socket already present, only the network check is
                                // triggered, again on the UI thread.
                                Thread handleSocket = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                SocketIntentService.checkNetwork();
                                            }

                                        });
                                    }
                                });
                                handleSocket.start();
                            }

                            // UserId가 있으면 Main 화면으로 이동
                            Multi_Dex.forceLogin = false;
                            // forceLogin is reset just above, so only a complete session with no
                            // force flag reaches the main screen.
                            myIntent = new Intent(EZTalkSplashActivity.this, EZTalkMainActivity.class);
                        }
                    }

                    // Room ids were already copied into ChatCommonHelper.pendingRoom, so the
                    // globals are cleared to keep a later splash pass from reusing them.
                    Multi_Dex.pendingRoomId = "";
                    Multi_Dex.selectedRoomId = "";
                    Multi_Dex.roomOpenRequested = false;
                    Multi_Dex.roomOpenHandled = false;

                    // CLEAR_TOP removes activities above an existing instance of the target, and
                    // NO_ANIMATION suppresses the transition.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    finish();

                } catch (Exception ex) {
                    // The popup is built inside runOnUiThread because this catch runs on the Timer
                    // thread. Its OK button only closes the splash.
                    Logger.debug("goMain error : " + ex.toString());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            final PopupManager popupManager = PopupManager.getInstance(EZTalkSplashActivity.this);
                            popupManager.setPopupProgress(R.string.splash_not_server);
                            popupManager.popup.setOkListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {

                                    popupManager.dismissPopup();
                                    finish();
                                }
                            });
                            popupManager.showPopup();

                        }

                    });
                }
            }
        }, mainDelay);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * During the first launch splashRunning is still true, so nothing happens here. After
     * proceedToMain, a return to this screen navigates unless a forced-update or Data Saver popup
     * holds it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        String chatRoomID     = intent.getStringExtra("ROOMID");
        Logger.debug("onResume Splash : " + splashRunning + " | " + Multi_Dex.holdSplashNavigation + " | " + chatRoomID);

        if (splashRunning == false && Multi_Dex.holdSplashNavigation == false) {
            goToNextScreen();
        }
    }

    /**
     * Only logs the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("EZTalkSplashActivity onPause()");
    }

    /**
     * Only logs before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        Logger.debug("EZTalkSplashActivity onDestory");
        super.onDestroy();
    }
}
