/*
 * Gates re-entry into the app behind a four-digit PIN or, when enabled, a biometric prompt, then
 * runs a chain of server checks before opening the main screen. On resume the device registration
 * is checked, and unless the server answers "NOREG" a token verification thread is started. A
 * matching PIN or a biometric success starts a poller that waits for that thread and its answer,
 * then checkLoginState runs a second device check whose "OK" leads to a no-op request carrying the
 * device IP and then to the PIN login call. That call's numeric result either shows an error
 * dialog through ResultHandler or starts group loading and the socket service in parallel, and the
 * main activity opens only when both report back. Progress is carried in boolean flag fields
 * written from callbacks and background threads and read by the poller and checkLoginState.
 */
package com.belrazo.eztalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;

import app.chat.FavoriteRoomManager;
import app.chat.common.AppLog;
import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat2.DetailUserInfo;
import app.chat2.EmoticonManager;
import app.data.AuthApi;
import app.data.DeptSyncTask;
import app.data.EmoticonService;
import app.data.GroupMemberService;
import app.data.GroupService;
import app.data.OrganDeleteSyncTask;
import app.data.OrgUserInfoService;
import app.data.RoomDataSource;
import app.security.BiometricHelper;
import app.security.Logger;
import app.socket.SocketCommon;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.customview.ConfirmDialog;
import com.belrazo.eztalk.service.SocketIntentService;

import java.util.ArrayList;

/**
 * Handles keypad taps itself through the OnClickListener interface, so every digit button, the
 * delete button and the go-to-login button share one onClick.
 */
public class EZTalkPinLoginActivity extends LocaleBaseActivity implements View.OnClickListener  {

    /**
     * Application context set in initSession; used for preference writes in receiveFcmToken and
     * for building the services.
     */
    private Context mContext;
    private String logTag = "EZTalkPinLoginActivity";
    /**
     * Digits entered so far, one string per digit in entry order; it never holds more than four
     * because addPinNumber only adds while the size is 0 to 3.
     */
    private ArrayList<String> pinNumber = new ArrayList<String>();
    private GroupService groupService;
    private RoomDataSource roomDataSource;
    private GroupMemberService groupMemberService;
    /**
     * Used only to fetch the signed-in user's details once in initSession; its callback builds the
     * other services.
     */
    private OrgUserInfoService detailInfoService;
    private DeptSyncTask deptSyncTask;
    private OrgUserInfoService userInfoService;
    private OrganDeleteSyncTask organDeleteSyncTask;
    /**
     * userID and compID are re-read and lowercased on each resume; registrationId starts from the
     * stored "registration_id" preference and is replaced when a new FCM token arrives.
     */
    private String compID, userID, loginToken, registrationId, deviceID;
    private boolean useBio = false;
    private int myLanguage;
    /**
     * Set inside the token verification callback; once true, checkLoginState goes straight to the
     * second device registration check.
     */
    private boolean flag_verifyToken = false;
    /**
     * Marks that the verification callback has run; the poller in waitForVerifyThread needs it
     * together with a terminated verification thread before it continues.
     */
    private boolean flag_verifyToken_ok = false;
    /**
     * Set true when the FCM token request finishes, whether it succeeded or failed.
     */
    private boolean flag_receiveToken_ok = false;
    /**
     * True only when the second device check, run from checkLoginState, answered "OK"; any
     * exception while handling that answer resets it.
     */
    private boolean flag_registDeviceInfo_ok = false;
    /**
     * One indicator per PIN position; selected means that position holds a digit.
     */
    private ImageView pinX1 , pinX2 , pinX3 , pinX4;
    private ImageView pinN1 , pinN2 , pinN3 , pinN4 , pinN5 , pinN6 , pinN7 , pinN8 , pinN9 , pinN0;
    private TextView back , gologin;

    /**
     * Created once on the first resume with the ids read at that time; later resumes reuse it.
     */
    private AuthApi authApi;

    /**
     * Refreshes the user's groups and their members through services made in initManagers, so the
     * detail-info callback from initSession must have run first or these fields are still null. It
     * runs on a worker thread from dispatchResult and always returns true; completion is signalled
     * by that thread sending message 100, not by this value.
     */
    private boolean fetchMyGroups() {
        Logger.debug("PIN LOGIN GET MY GROUP : " + compID);
        groupService.refreshGroupInfo(userID, compID, true, settings);
        groupMemberService.getGroupMembers(userID, compID, ChatCommonHelper.getUserLanguage(mContext), true, settings);
        return true;
    }

    /**
     * Reads the stored user, company and login token, publishes them through saveAuthSession, then
     * requests the user's details asynchronously. The service fields are created only when that
     * answer comes back in onInitResult.
     */
    private void initSession(Context context) {
        mContext = context;
        userID = ChatCommonHelper.getPref(context, "curUserId", null);
        compID = ChatCommonHelper.getPref(mContext, "curCompId", null);
        loginToken = ChatCommonHelper.getPref(mContext, "loginToken", null);
        myLanguage = ChatCommonHelper.getUserLanguage(mContext);
        ChatCommonHelper.saveAuthSession(userID, compID, loginToken);
        detailInfoService = new OrgUserInfoService(mContext, userID, compID, loginToken);
        detailInfoService.requestDetailInfo(userID, compID, myLanguage, settings,
                detailUserInfo -> onInitResult(detailUserInfo));
    }

    private void onInitResult(DetailUserInfo detailUserInfo) {
        initManagers(detailUserInfo);
    }

    /**
     * Stores the fetched details into UserSession only when they are not null, then builds every
     * service with the current ids and token either way. The group member service takes its ids
     * from UserSession rather than from the fields, so with null details it uses whatever
     * UserSession already held.
     */
    private void initManagers(DetailUserInfo detailUserInfo) {
        if (detailUserInfo != null) {
            UserSession.setUserInfo(detailUserInfo);
            UserSession.sessionKey = getString(R.string.common_write_to_me);
            UserSession.loginName = loginToken;
        }

        groupService = new GroupService(mContext, userID, compID, loginToken);
        groupMemberService = new GroupMemberService(mContext, UserSession.userId, UserSession.compId, UserSession.loginName);
        roomDataSource = new RoomDataSource(mContext, userID, compID, loginToken);
        userInfoService = new OrgUserInfoService(mContext, userID, compID, loginToken);
        deptSyncTask = new DeptSyncTask(mContext, userID, compID, loginToken);
        organDeleteSyncTask = new OrganDeleteSyncTask(mContext, userID, compID, loginToken);
    }

    /**
     * Starts the socket service at most once per pending startup: the shared
     * Multi_Dex.isStartupPending flag is cleared before the start call, so a later caller sees
     * false and skips. The catch block starts the service only if the flag was still set when the
     * exception occurred. It always returns true; dispatchResult sends message 101 after it
     * returns.
     */
    private boolean startSocketService() {
        try {
            if (Multi_Dex.isStartupPending == true) {
                Multi_Dex.isStartupPending = false;
                SocketIntentService.startSocketService(this.getApplicationContext());
            }
        } catch (Exception e) {
            Logger.logWithCaller(e.toString());
            if (Multi_Dex.isStartupPending == true) {
                Multi_Dex.isStartupPending = false;
                SocketIntentService.startSocketService(this.getApplicationContext());
            }
        }
        return true;
    }

    /**
     * Binds the four indicators and the keypad, routes all buttons to onClick, starts session and
     * service setup, syncs favorite rooms and then offers the biometric prompt; the device and
     * token checks start later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logPageEntry(logTag, "onCreate");
        setContentView(R.layout.activity_eztalk_pinlogin);

        pinX1 = findViewById(R.id.iv_input_pin1);
        pinX2 = findViewById(R.id.iv_input_pin2);
        pinX3 = findViewById(R.id.iv_input_pin3);
        pinX4 = findViewById(R.id.iv_input_pin4);


        pinN0 = findViewById(R.id.btn_pinnumber_0);
        pinN1 = findViewById(R.id.btn_pinnumber_1);
        pinN2 = findViewById(R.id.btn_pinnumber_2);
        pinN3 = findViewById(R.id.btn_pinnumber_3);
        pinN4 = findViewById(R.id.btn_pinnumber_4);
        pinN5 = findViewById(R.id.btn_pinnumber_5);
        pinN6 = findViewById(R.id.btn_pinnumber_6);
        pinN7 = findViewById(R.id.btn_pinnumber_7);
        pinN8 = findViewById(R.id.btn_pinnumber_8);
        pinN9 = findViewById(R.id.btn_pinnumber_9);
        back = findViewById(R.id.btn_pinnumber_back);
        gologin = findViewById(R.id.btn_pinnumber_gologin);

        pinN0.setOnClickListener(this);
        pinN1.setOnClickListener(this);
        pinN2.setOnClickListener(this);
        pinN3.setOnClickListener(this);
        pinN4.setOnClickListener(this);
        pinN5.setOnClickListener(this);
        pinN6.setOnClickListener(this);
        pinN7.setOnClickListener(this);
        pinN8.setOnClickListener(this);
        pinN9.setOnClickListener(this);
        back.setOnClickListener(this);
        gologin.setOnClickListener(this);

        initSession(getApplicationContext());

        FavoriteRoomManager.syncRoomListFix(this);

        // 바이오인증 받기
        requestBiometric();
    }

    /**
     * Re-reads the ids, token, FCM registration id and device id from preferences every time the
     * screen returns, then starts the first device registration check. The user and company ids
     * are lowercased before use; the token and device id are used as stored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Multi_Dex.appPaused = false;
        userID = ChatCommonHelper.getPref(this, "curUserId", null).toLowerCase();
        compID = ChatCommonHelper.getPref(this, "curCompId", null).toLowerCase();
        loginToken = ChatCommonHelper.getPref(this, "loginToken", null);

        registrationId = ChatCommonHelper.getPref(this, "registration_id", null);
        deviceID = ChatCommonHelper.getPref(this, "deviceID", null);
        if (authApi == null)
            authApi = new AuthApi(this, userID, compID, loginToken);

        checkDeviceInfo(true);
    }

    /**
     * Runs the device check in its second mode, where an "OK" answer continues to the no-op
     * request and PIN login instead of to token verification.
     */
    private void checkDeviceInfoAgain() {
        checkDeviceInfo(false);
    }

    /**
     * API call: check Registe Device Info
     * If resume is true then it is called onResume()
     */
    private void checkDeviceInfo(boolean resume) {

        /* API USE Check REGISTE DEVICE INFO */
        Logger.debug("CHECK REGISTE DEVICE INFO");
        // The resume flag is carried into the callback: true sends the answer to
        // showNotRegistered, false sends it to registerDevice. Example: on resume a "NOREG" answer
        // shows the go-to-login dialog, while in the second pass the same answer becomes message
        // 400 carrying that text.
        authApi.checkRegistDevice(userID, deviceID, registrationId, compID,
                result -> onDeviceRegistered(resume, result)
        );
    }

    /**
     * Any exception, including one from calling equals on a null result, is caught here and leaves
     * flag_registDeviceInfo_ok false.
     */
    private void onDeviceRegistered(boolean resume, String result) {
        try {
            if (resume) showNotRegistered(result);
            else {
                flag_registDeviceInfo_ok = result.equals("OK");
                registerDevice(result);
            }
        } catch (Exception e) {
            flag_registDeviceInfo_ok = false;
            e.printStackTrace();
            Logger.debug("registDeviceInfo error : " + e);
        }
    }

    /**
     * Shows the biometric prompt only when the "fingerenable" preference is true and
     * BiometricHelper reports the hardware usable; otherwise only the keypad is offered. A success
     * shows the progress overlay and starts the same wait as a correct PIN, so both paths end in
     * checkLoginState.
     */
    private void requestBiometric() {
        Logger.debug("requestBiometric");
        try
        {
            BiometricHelper biometricHelper = new BiometricHelper(this);
            if(ChatCommonHelper.getPref(this, "fingerenable", false) == true && biometricHelper.isBiometricAvailable() == true) {
                biometricHelper.authenticate(new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        Logger.debug("requestBiometric onAuthenticationError : " + errorCode + " / " + errString);

                        // Cancellation by the system, the user or the negative button is silent;
                        // every other error code shows its message as a toast and the keypad stays
                        // usable.
                        boolean cancel = false;
                        switch (errorCode) {
                            case BiometricPrompt.ERROR_CANCELED : //5
                            case BiometricPrompt.ERROR_USER_CANCELED : //10
                            case BiometricPrompt.ERROR_NEGATIVE_BUTTON: //13
                                cancel = true;
                                break;
                        }
                        if(cancel == false) {
                            Toast.makeText(EZTalkPinLoginActivity.this, errString, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        ChatCommonHelper.showProgressOverlay(EZTalkPinLoginActivity.this, true);
                        waitForVerifyThread();
                    }

                    // A rejected attempt takes no action here.
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();

                    }
                });
            }
        } catch (Exception e) {
            Logger.debug("requestBiometric error : " + e.toString());
        }
    }

    /**
     * The thread started by verifyToken and read by the polling thread, which treats null as not
     * yet started.
     */
    private Thread thread_verifyToken = null;
    /**
     * Starts a new poller on each call, so a correct PIN and a biometric success can each start
     * one. A verification thread that ended before its request was answered does not pass, because
     * flag_verifyToken_ok is set only in the callback. checkLoginState is posted to the UI thread
     * because it shows dialogs.
     */
    private void waitForVerifyThread() {
        final EZTalkPinLoginActivity pMain = this;
        new Thread(new Runnable() {
            public void run() {
                // polls until the token verification thread, which the device check starts, has
                // been started and has finished and its request has been answered, for as long as
                // this screen lives
                while (!pMain.isDestroyed()) {
                    // Null maps to NEW, so before verifyToken has run the loop just keeps
                    // sleeping.
                    Thread.State state = thread_verifyToken == null ? Thread.State.NEW : thread_verifyToken.getState();
                    Logger.debug("thread_verifyToken state : " + state);
                    if(state == Thread.State.TERMINATED && flag_verifyToken_ok) {
                        pMain.runOnUiThread(new Runnable() {
                            public void run() {
                                checkLoginState();
                            }
                        });
                        break;
                    }
                    else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).start();
    }

    /**
     * Picks the next step from the flags once verification has been answered. Without a network it
     * shows a non-cancelable notice whose OK clears the entered digits. If verification ran, the
     * second device check starts and its outcome arrives later through ResultHandler; otherwise it
     * retries a missing step, clears the PIN and shows the logout error dialog.
     */
    private void checkLoginState() {
        if (ChatCommonHelper.isNetworkConnected(this) == false) {
            ConfirmDialog confirmDialog = new ConfirmDialog(EZTalkPinLoginActivity.this);
            confirmDialog.setContent(R.string.common_not_network);
            confirmDialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    clearAllPinNumber();
                }
            });
            confirmDialog.show();
            confirmDialog.setCancelable(false);
            return;
        }

        try{
            Logger.debug("LoginSuccess flag_verifyToken : " + flag_verifyToken);
            Logger.debug("LoginSuccess flag_verifyToken_ok : " + flag_verifyToken_ok);
            Logger.debug("LoginSuccess flag_receiveToken_ok : " + flag_receiveToken_ok);
            Logger.debug("LoginSuccess flag_registDeviceInfo_ok : " + flag_registDeviceInfo_ok);

            if (flag_verifyToken == true) {
                checkDeviceInfoAgain();
            } // flag_verifyToken == true
            else {
                // Steps are retried in order, verification first, then the FCM token, then the
                // device check, and only the first one still missing is started.
                if (flag_verifyToken_ok == false) {
                    verifyToken();
                } else {
                    if (flag_receiveToken_ok == false) {
                        receiveFcmToken();
                    } else {
                        if (flag_registDeviceInfo_ok == false) {
                            checkDeviceInfoAgain();
                        }
                    }
                } // flag_verifyToken_ok == false

                // This branch shows the error dialog whichever retry was started, and the dialog
                // is marked not cancelable.
                clearAllPinNumber();

                ConfirmDialog confirmDialog = new ConfirmDialog(EZTalkPinLoginActivity.this);
                confirmDialog.setContent(getString(R.string.common_logout_error));
                confirmDialog.setDialogCancelable(false);
                confirmDialog.show();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back does not return to an earlier screen: it finishes every activity in this task and ends
     * the process with exit code 0.
     */
    @Override
    public void onBackPressed() {
        Logger.debug("EZTalkLoginActivity onBackPressed()");
        finishAffinity();
        System.runFinalization();
        System.exit(0);
        super.onBackPressed();
    }
    /**
     * Digit buttons feed addPinNumber, the back button removes the last digit, and the go-to-login
     * button asks for confirmation first.
     */
    @Override
    public void onClick(View v) {

        // Keypad input is dropped whenever the fourth indicator reports itself clickable; this
        // class never changes that state.
        if(pinX4.isClickable()) return;
        switch(v.getId())
        {
            case R.id.btn_pinnumber_0 : {
                addPinNumber("0");
                break;
            }
            case R.id.btn_pinnumber_1 : {
                addPinNumber("1");
                break;
            }
            case R.id.btn_pinnumber_2 : {
                addPinNumber("2");
                break;
            }
            case R.id.btn_pinnumber_3 : {
                addPinNumber("3");
                break;
            }
            case R.id.btn_pinnumber_4 : {
                addPinNumber("4");
                break;
            }
            case R.id.btn_pinnumber_5 : {
                addPinNumber("5");
                break;
            }
            case R.id.btn_pinnumber_6 : {
                addPinNumber("6");
                break;
            }
            case R.id.btn_pinnumber_7 : {
                addPinNumber("7");
                break;
            }
            case R.id.btn_pinnumber_8 : {
                addPinNumber("8");
                break;
            }
            case R.id.btn_pinnumber_9 : {
                addPinNumber("9");
                break;
            }
            case R.id.btn_pinnumber_back : {
                deletePinNumber();
                break;
            }
            // On confirmation the stored login token preference is set to an empty string, the
            // login screen opens with CLEAR_TOP and no animation, and this screen finishes.
            case R.id.btn_pinnumber_gologin : {
                ConfirmDialog confirmDialog = new ConfirmDialog(EZTalkPinLoginActivity.this);
                confirmDialog.setOkText(getString(R.string.common_yes));
                confirmDialog.setCancelText(getString(R.string.common_no));
                confirmDialog.setContent(R.string.pinLogin_go_login);
                confirmDialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        ChatCommonHelper.putPref(EZTalkPinLoginActivity.this, "loginToken", "");
                        Intent intent = new Intent(EZTalkPinLoginActivity.this, EZTalkLoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();
                    }
                });

                confirmDialog.show();
                break;
            }
        }


    }

    /**
     * Appends a digit and selects the indicator for its position; a tap while four digits are
     * already held matches no case and is ignored. The fourth digit completes the PIN, and the
     * joined digits are compared with the "LoginPinNumber" preference, which defaults to an empty
     * string. Example: taps 1, 2, 3, 4 build "1234"; if the stored value is "1234" the wait for
     * token verification starts, otherwise the device vibrates, the indicators shake and the
     * digits are cleared.
     */
    private void addPinNumber(String number) {
        switch ( pinNumber.size() ) {
            case 0: {
                pinX1.setSelected(true);
                pinNumber.add(number);
                break;
            }
            case 1: {
                pinX2.setSelected(true);
                pinNumber.add(number);
                break;
            }
            case 2: {
                pinX3.setSelected(true);
                pinNumber.add(number);
                break;
            }
            case 3: {
                pinX4.setSelected(true);
                pinNumber.add(number);
                // On a mismatch clearAllPinNumber removes this overlay at once; on a match it is
                // removed when a later error path calls clearAllPinNumber.
                ChatCommonHelper.showProgressOverlay(this, true);
                // PIN 번호 확인
                String pinLoginNumber = ChatCommonHelper.getPref(this, "LoginPinNumber", "");
                    if(pinLoginNumber.equals(getPinNumber()) == true) {
                        Logger.debug("pinLoginSuccess");
                        waitForVerifyThread();
                    }else{

                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                        // Vibration is skipped only in silent ringer mode; vibrate and normal
                        // modes both get a one-second vibration.
                        if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                            vibrator.vibrate(1000);
                        }

                        // One animation instance drives all four indicators so they shake
                        // together.
                        Animation mAnimation = AnimationUtils.loadAnimation(EZTalkPinLoginActivity.this, R.anim.shake);
                        pinX1.startAnimation(mAnimation);
                        pinX2.startAnimation(mAnimation);
                        pinX3.startAnimation(mAnimation);
                        pinX4.startAnimation(mAnimation);
                        clearAllPinNumber();
                    }

                break;
            }
        }
    }
    /**
     * Removes the last digit and deselects the indicator at that position; with four digits held,
     * the fourth indicator is cleared and the list drops to three. An empty list is left
     * unchanged.
     */
    private void deletePinNumber() {
        int pinSize = pinNumber.size();
        switch ( pinSize ) {
            case 0: {

                break;
            }
            case 1: {
                pinX1.setSelected(false);
                pinNumber.remove(pinSize-1);
                break;
            }
            case 2: {
                pinX2.setSelected(false);
                pinNumber.remove(pinSize-1);

                break;
            }
            case 3: {
                pinX3.setSelected(false);
                pinNumber.remove(pinSize-1);

                break;
            }
            case 4: {
                pinX4.setSelected(false);
                pinNumber.remove(pinSize-1);

                break;
            }
        }
    }
    /**
     * Resets entry to empty: removes the progress overlay, deselects all four indicators and
     * empties the list, since removing all of a list's elements from itself leaves nothing. Any
     * exception is logged and reported as false; no caller here reads the return value.
     */
    private boolean clearAllPinNumber() {
        try {
            ChatCommonHelper.removeProgressOverlay();
            pinX1.setSelected(false);pinX2.setSelected(false);pinX3.setSelected(false);pinX4.setSelected(false);
            pinNumber.removeAll(pinNumber);
            return true;
        } catch (Exception e) {
            AppLog.logException(e, logTag, "removeAllPinNumber");
            return false;
        }
    }

    /**
     * Joins the digits in entry order, for example "9", "0", "1", "2" give "9012".
     */
    private String getPinNumber() {
        String numString = "";
        for(int i = 0; i < pinNumber.size(); i++) {
            numString += pinNumber.get(i);
        }
        return numString;
    }

    /**
     * Receives login progress and error codes on the main looper, so dialogs and activity starts
     * happen on the UI thread even when the messages come from worker threads. Codes 100 and 101
     * mark group loading and socket start as done; 400, 500 and 600 show an error dialog. A new
     * instance is made for each attempt, so both done flags start false every time.
     */
    private class ResultHandler extends Handler {
        private boolean mainOk;
        private boolean emoticonOk;

        public ResultHandler() {
            super(Looper.getMainLooper());
            mainOk = false;
            emoticonOk = false;
        }

        /**
         * Each error code first clears the entered digits and removes the overlay, then picks the
         * dialog text from arg1 or obj; an arg1 value not listed leaves the text unset.
         */
        private void showResultDialog(Message msg) {
            ConfirmDialog confirmDialog = new ConfirmDialog(EZTalkPinLoginActivity.this);
            switch (msg.what) {
                // 600 carries the PIN login result from dispatchResult: -1 no network, 2 and 3 two
                // separate login errors, 4 a refused IP address.
                case 600: {
                    clearAllPinNumber();

                    switch (msg.arg1) {
                        case -1:
                            confirmDialog.setContent(R.string.common_not_network);
                            break;
                        case 2:
                            confirmDialog.setContent(R.string.login_error_3);
                            break;
                        case 3:
                            confirmDialog.setContent(R.string.login_error_6);
                            break;
                        case 4: /** Wrong IP */
                            confirmDialog.setContent(R.string.common_error_IP);
                            break;
                    }
                    confirmDialog.show();
                    confirmDialog.setCancelable(false);
                    break;
                }

                // 500 comes from notifyResult when the no-op answer was not 1: an answer of 0
                // arrives as arg1 1 (refused IP address), any other answer as arg1 -1 (no data).
                case 500: {
                    clearAllPinNumber();

                    switch (msg.arg1) {
                        case 1: /** Wrong IP */
                            confirmDialog.setContent(R.string.common_error_IP);
                            break;

                        case -1: {
                            confirmDialog.setContent(R.string.common_not_data);
                            break;
                        }
                    }
                    confirmDialog.show();
                    confirmDialog.setCancelable(false);
                    break;
                }

                // 400 carries the raw device check answer that was not "OK": "ERROR" swaps the
                // text for a cannot-connect message, and only "NOREG" gets an OK button that opens
                // the login screen and finishes this one.
                case 400: {
                    clearAllPinNumber();
                    confirmDialog.setContent(getString(R.string.common_go_login_not_regist));
                    if("ERROR".equals(msg.obj)) {
                        confirmDialog.setContent(getString(R.string.common_not_connect_server));
                    }
                    confirmDialog.setDialogCancelable(false);
                    View.OnClickListener okBtnListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            // go to Login Activity
                            if ("NOREG".equals(msg.obj)) {
                                Intent intent = new Intent(EZTalkPinLoginActivity.this, EZTalkLoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }
                    };
                    if("NOREG".equals(msg.obj)) {
                        confirmDialog.setOkListener(okBtnListener);
                    }
                    confirmDialog.show();
                    break;
                }
            }
        }

        /**
         * Error codes show their dialog and return at once; other codes set their flag and fall
         * through to the completion check, so the main screen opens on whichever of 100 and 101
         * arrives second. Example: 101 then 100 sets emoticonOk, then mainOk, and the second
         * message triggers the emoticon token fetch, the user mobile info reload request and, 100
         * ms later, the switch to EZTalkMainActivity.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: mainOk = true; break;
                case 101: emoticonOk = true; break;
                case 400: case 500: case 600: {
                    showResultDialog(msg);
                    return;
                }
            }

            if (mainOk && emoticonOk) {
                EmoticonManager.getInstance();

                Context ctx = getApplicationContext();
                // The emoticon box is loaded only after its auth token request answers; that
                // request does not hold up the switch to the main screen.
                EmoticonManager.fetchAuthToken(ctx, new EmoticonManager.Callback() {
                    @Override
                    public void onResult(Object o) {
                        Logger.debug("GET EMOTICBOX AUTH TOKEN : " + o);
                        EmoticonService emoticonService = new EmoticonService(getApplicationContext());
                        emoticonService.loadEmoticonBox(bo -> bo.booleanValue());
                    }
                });

                String myID = UserSession.userId;
                String myCompID = UserSession.compId;
                SocketCommon.requestReloadUserMobileInfo2(myID, myCompID);

                // CLEAR_TOP together with SINGLE_TOP reuses a main activity already in the task
                // instead of stacking a new one.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), EZTalkMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();
                        Logger.debug("PIN LOGIN FINISH ===========================================================================================================================================");
                    }
                }, 100);
            }

        }
    }

    /**
     * Turns the PIN login answer text into a code, for example "2" becomes 2 and leads to dialog
     * 600 with arg1 2; a non-numeric answer makes parseInt throw here before any message is sent.
     */
    private void handlePinCheck(ResultHandler handler, String result) {
        int toSource = Integer.parseInt(result);
        dispatchResult(handler, toSource);
    }

    /**
     * Branches on the numeric answer of the no-op request: 1 goes on to the PIN login call, whose
     * answer is parsed and passed to dispatchResult with the same handler; 0 and every other value
     * report 500 without a further server call.
     */
    private void notifyResult(int successCode) {
        final ResultHandler handler = new ResultHandler();

        switch (successCode) {
            case 1: {
                authApi.pinLogin(userID, loginToken, compID, result -> handlePinCheck(handler, result));
                break;
            }
            case 0: {
                Message msg = handler.obtainMessage();
                msg.what = 500;
                msg.arg1 = 1;
                handler.sendMessage(msg);
                break;
            }
            default: {
                Message msg = handler.obtainMessage();
                msg.what = 500;
                msg.arg1 = -1;
                handler.sendMessage(msg);
                break;
            }
        }
    }

    /**
     * Code 1 starts two worker threads at once, one loading groups and one starting the socket
     * service, each posting its done code to the handler. Codes 2, 3, 4 and -1 become message 600
     * with the code as arg1; any other code sends nothing, so no dialog or screen change follows.
     */
    private void dispatchResult(final ResultHandler handler, int dataInInt) {
        // Sent only in the error branches; the worker threads obtain their own messages.
        Message msg = handler.obtainMessage();
        switch (dataInInt) {
            case 1: {
                final EZTalkPinLoginActivity app = this;

                final Thread th1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        app.fetchMyGroups();
                        Message msg = handler.obtainMessage();
                        msg.what = 100;
                        handler.sendMessage(msg);
                    }
                });

                final Thread th2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        app.startSocketService();
                        Message msg = handler.obtainMessage();
                        msg.what = 101;
                        handler.sendMessage(msg);
                    }
                });

                th1.start();
                th2.start();

                break;
            }
            case 2: {
                msg.what = 600;
                msg.arg1 = 2;
                handler.sendMessage(msg);
                break;
            }
            case 3: {
                msg.what = 600;
                msg.arg1 = 3;
                handler.sendMessage(msg);
                break;
            }
            case 4: {
                msg.what = 600;
                msg.arg1 = 4; /** Wrong IP */
                handler.sendMessage(msg);
                break;
            }
            case -1:
                msg.what = 600;
                msg.arg1 = -1;
                handler.sendMessage(msg);
                break;
        }
    }

    /**
     * Starts FCM token verification on a new thread unless an earlier one has not terminated yet.
     * The callback always leaves flag_verifyToken true: for "ERROR" it is first false, then set
     * true when a fresh FCM token is requested. flag_verifyToken_ok is set before that request, so
     * the poller does not wait for the new token.
     */
    private void verifyToken() {
        Logger.debug("verifyToken start");
        if(thread_verifyToken == null || (thread_verifyToken != null && thread_verifyToken.getState() == Thread.State.TERMINATED)) {
            thread_verifyToken = new Thread(new Runnable() {
                @Override
                public void run() {

                    authApi.verifyFcmToken(registrationId,
                            result -> {
                                Logger.debug("verifyTokenResult : " + result);
                                flag_verifyToken = !result.equals("ERROR");
                                flag_verifyToken_ok = true;
                                if(flag_verifyToken == false) {
                                    flag_verifyToken = true;
                                    receiveFcmToken();
                                }
                            }
                    );
                }
            });
            thread_verifyToken.start();
        }
    }

    /**
     * Asks Firebase Messaging for the current token and stores it as "registration_id", or stores
     * "NOTOKEN" when the token is empty, the task fails or the failure listener fires.
     * flag_receiveToken_ok becomes true on every outcome, so it means the request finished, not
     * that a token was obtained. On failure only the preference changes; the registrationId field
     * keeps its earlier value until the next resume reads the preference.
     */
    private void receiveFcmToken() {
        Logger.debug("receiveToken start");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    String instanceFCMToken = task.getResult();
                    Logger.debug("FCM TOKEN -> " + instanceFCMToken);

                    registrationId = (!TextUtils.isEmpty(instanceFCMToken)) ? instanceFCMToken : "NOTOKEN";
                    ChatCommonHelper.putPref(mContext, "registration_id", registrationId);

                    flag_receiveToken_ok = true;
                } else {
                    ChatCommonHelper.putPref(mContext, "registration_id", "NOTOKEN");
                    flag_receiveToken_ok = true;
                    Logger.debug("Fetching FCM registration token failed -> " + task.getException());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ChatCommonHelper.putPref(mContext, "registration_id", "NOTOKEN");
                flag_receiveToken_ok = true;
            }
        });
    }

    /**
     * Second half of the device check: "OK" sends a no-op request with the device IP from
     * getIP_forIPpermit and passes its numeric answer to notifyResult. Any other answer, such as
     * "NOREG" or "ERROR", becomes message 400 on a fresh ResultHandler with the answer as obj.
     */
    private void registerDevice(String result) {
        if (result.equals("OK")) {

            String myIP = ChatCommonHelper.getIP_forIPpermit(this);
            authApi.sendNoop(userID, compID, myIP, pinResult -> {

                        try {
                            // A non-numeric answer is caught and printed here, which ends the
                            // attempt with no dialog.
                            notifyResult(Integer.parseInt(pinResult));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
        } else {
            Handler handler = new ResultHandler();
            Message msg = handler.obtainMessage();
            msg.what = 400;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }
    /**
     * First half of the device check, run on resume. "NOREG" shows a non-cancelable dialog whose
     * button opens the login screen without finishing this one; any other answer, including
     * "ERROR", goes on to token verification.
     */
    private void showNotRegistered(String result) {
        if (result.equals("NOREG")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.common_go_login_not_regist);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNegativeButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent gotoLogin = new Intent(EZTalkPinLoginActivity.this, EZTalkLoginActivity.class);
                    startActivity(gotoLogin);
                }
            });
            alertDialogBuilder.show();

        } else {
            verifyToken();
        }
    }

}
