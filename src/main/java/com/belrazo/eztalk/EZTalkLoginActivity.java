/*
 * Signs a user in to the chat server: it checks the ID, password and company fields, registers
 * this device and hands off to a background loading thread before opening the PIN screen. onCreate
 * first wipes session state, the open socket and stored login preferences, then asks for
 * permissions and fetches a push token. A login tap leads to attemptLogin. If the server returns a
 * separate login ID, it is stored in loginId and attemptLogin runs again. Password success leads
 * to device registration, then a server check of the device IP, then LoginThread. LoginThread
 * reports progress through progressHandler until 100 opens the PIN screen.
 */
package com.belrazo.eztalk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.socket.SocketCommon;
import app.socket.SocketListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.google.firebase.messaging.FirebaseMessaging;
import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.customview.ConfirmDialog;
import com.belrazo.eztalk.service.SocketIntentService;

import app.imageloader.PicassoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.data.AuthApi;
import app.data.EmoticonService;
import app.data.LoginThread;
import app.data.OrgUserInfoService;

import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;
import app.chat.common.ProgressDialogHelper;
import app.chat.common.UserSession;
import app.chat.common.ValueCallback;

import app.chat2.ChatFontUtil;
import app.chat2.EmoticonManager;
import app.chat2.RoomInfo;
import app.chat2.RoomMember;
import app.chat2.TalkMessage;

import app.security.Logger;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;

import network.ApiResponse;

import app.util.StringUtils;
import ui.ActivityUtils;
import app.config.ServerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SocketListener with only onServerInfo doing work. Every other socket callback is
 * empty. One ConfirmDialog field is reused for each login message and is replaced before each new
 * prompt.
 */
public class EZTalkLoginActivity extends LocaleBaseActivity implements View.OnClickListener, SocketListener, TextView.OnEditorActionListener {

    private EditText idInput;
    private EditText passwordInput;
    private EditText companyIdInput;
    private Button loginButton;
    private LinearLayout layoutLoginMain;
    /**
     * Exposes this activity as a SocketListener through a public field that other code can read.
     */
    public SocketListener listener = this;
    /**
     * Created with no Looper argument, so it is bound to the thread that builds the activity,
     * which is the main thread. It posts the delayed button re-enable in attemptLogin and the
     * delayed socket stop in onServerInfo.
     */
    public Handler mainHandler = new Handler();
    /**
     * Tag passed to AppLog for page-entry and exception logging.
     */
    private String logTag = "EZTalkLoginActivity";
    /**
     * Shared dialog for login errors. handleLoginResult and the login button dismiss it and
     * replace it, and the device-registration callbacks reuse it.
     */
    ConfirmDialog dialog;
    private AuthApi loginService;
    /**
     * Re-entry guard for attemptLogin. It is set on entry and cleared 1000 ms later, and
     * parseLoginIdResponse also clears it before running the second pass.
     */
    private boolean loginInProgress = false;
    private TextView telText;
    private TextView serverText;
    private ImageView logoView;
    /**
     * Counts taps on the logo and never resets, so the server label appears on the tenth tap and
     * stays shown.
     */
    private int logoTapCount = 0;
    /**
     * Login ID resolved by the server for the typed user ID. While it is empty, attemptLogin
     * resolves the ID first. Any edit to the ID field clears it, so a changed ID is resolved
     * again.
     */
    private String loginId = "";
    AtomicInteger progressCounter = new AtomicInteger();
    /**
     * Receives progress messages on the main looper from the LoginThread built in handleLoginType.
     * Each message carries a percent under "progressRunning" and a caption under
     * "progressRunningMsg". Both drive the ProgressDialogHelper dialog that
     * showLoadingAndHideKeyboard opened.
     */
    private android.os.Handler progressHandler = new android.os.Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                // getInt returns 0 when the key is absent, so a message without a percent resets
                // the bar instead of failing.
                int count = msg.getData().getInt("progressRunning");
                String countMsg = msg.getData().getString("progressRunningMsg");

                Logger.debug("count : " + count);

                ProgressDialogHelper.getInstance().updateProgress(count);
                ProgressDialogHelper.getInstance().setMessage(countMsg);

                // Any value of 100 or more counts as finished. For example, 100 schedules the
                // hand-off, while 99 only moves the bar.
                if(count >= 100) {

                    // The 500 ms delay lets the full bar stay visible before the dialog closes and
                    // the PIN screen opens.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {

                            // 내 푸시 정보 수신
                            SocketCommon.requestReloadUserMobileInfo2(UserSession.userId, UserSession.compId);
                            // Dismisses the loading dialog before starting the PIN activity, so it
                            // does not stay on top of the new screen.
                            ProgressDialogHelper.getInstance().dismiss();

                            Intent intent = new Intent(getApplicationContext(), EZTalkPinLoginInputActivity.class);
                            startActivity(intent);

                            // The emoticon box is loaded only after the token callback fires,
                            // because the load runs inside that callback. The boolean result of
                            // the load is discarded.
                            EmoticonManager.getInstance().fetchAuthToken(getApplicationContext(), result -> {
                                // 이모티콘 토큰 받음
                                Logger.debug("GET EMOTICBOX AUTH TOKEN received");

                                new EmoticonService(getApplicationContext()).loadEmoticonBox(b1 -> b1.booleanValue());
                            });
                        }

                    },500);

                }
            }
            catch (Exception e) {
                // Any failure while updating the dialog also closes it, so a bad message does not
                // leave the loading screen stuck.
                Logger.logException(e);
                ProgressDialogHelper.getInstance().dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets global login state before inflating the layout. The session user and company are
        // cleared, and any running socket is stopped and released, so nothing from a previous
        // session stays live on the login screen.
        AppLog.logPageEntry(logTag, "onCreate");

        ActivityUtils.setup(this);

        ChatCommonHelper.onNetworkChanged(this);

        // Loads server settings before any AuthApi is built below.
        ServerConfig.getInstance().initialize();

        UserSession.userId = null;
        UserSession.compId = null;
        // Stop is called only when a socket exists. The static reference and running flag are then
        // cleared in every case.
        if(SocketCommon.socket != null)
            SocketCommon.socket.stop();

        SocketCommon.socket = null;
        SocketCommon.running = false;

        setContentView(R.layout.activity_eztalk_login);
        logoView = findViewById(R.id.iv_logo);
        logoView.setOnClickListener(this);

        idInput = findViewById(R.id.et_id);
        passwordInput = findViewById(R.id.et_pass);
        companyIdInput = findViewById(R.id.et_compid);

        passwordInput.setOnEditorActionListener(this);
        companyIdInput.setOnEditorActionListener(this);

        telText = findViewById(R.id.login_tv_tel);
        serverText = findViewById(R.id.login_tv_server);

        // Only onTextChanged does work. It clears loginId on each keystroke in the ID field, so a
        // login ID resolved for a different ID is never reused.
        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginId = "";
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Clears the stored setting time and then reads it back through getSettingTime. The same
        // key is cleared again further down with the other preferences.
        ChatCommonHelper.putPref(getApplicationContext(), "asyk_setting_time", "");
        ChatCommonHelper.getSettingTime(getApplicationContext());
        Logger.debug("========");



        layoutLoginMain = findViewById(R.id.layout_login_main);
        layoutLoginMain.setOnClickListener(this);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        loginService = new AuthApi(this);

        //최초 로그인시 초기화시켜야 하는 정보들.
        ChatCommonHelper.updateBadgeCount(this, 0);

        // Wipes the stored login token, PIN, push token, sync times, last tab position and font
        // size. The app always starts a fresh sign-in from this screen, and later code reads these
        // keys as empty.
        ChatCommonHelper.putPref(this, "loginToken", "");
        ChatCommonHelper.putPref(this, "LoginPinNumber", "");
        ChatCommonHelper.putPref(this, "registration_id", "");

        ChatCommonHelper.putPref(this, "asyk_setting_time", "");
        ChatCommonHelper.putPref(this, "asyk_msg_setting_time", "");

        ChatCommonHelper.putPref(this, "last_tap_position", 0);

        ChatCommonHelper.putPref(this, "KEY_CHAT_FONT_SIZE", "");
        // Drops emoticon tokens, the cached user info map and the socket service state, so data
        // from a previous user is not shown after the next login.
        EmoticonManager.clearTokens();
        Multi_Dex.userInfoCache.clear();
        SocketIntentService.resetState();

        Logger.debug("FONT SIZE : " + ChatCommonHelper.getPref(this, "KEY_CHAT_FONT_SIZE", "0"));
        Logger.debug("CURRENT FONT SIZE : " + ChatFontUtil.getChatFontSize(this));

        try {
            // Request code 9000 ties this permission request to onRequestPermissionsResult. When
            // checkPermissions returns true, the push token is fetched right away. Otherwise the
            // fetch waits for the user's answer in that callback.
            if (ChatCommonHelper.checkPermissions(this, 9000,
                    getString(R.string.permission_not_GET_ACCOUNTS), new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {

                registerPushTokenInBackground();
            }

        } catch (Exception e) {
            AppLog.logException(e, logTag, "onCreate");
        }
    }

    private boolean checkPlayServices() {

        Logger.debug("checkPlayServices");
        Logger.debug("Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);

        // Returns true only when Play Services reports SUCCESS. A resolvable error shows the
        // platform dialog with request code 9000. Any other error finishes the activity.
        // onPasswordCheckSuccess proceeds with device registration only on true.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(EZTalkLoginActivity.this);


        Logger.debug("CHECK PLAY SERVICES CODE : " + resultCode);

        // 0 : 사용 가능
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 9000).show();
            } else {
                Logger.debug("This device is not supported.");
                finish();
            }
            // Both failure branches return false, so the caller drops the progress overlay and
            // stops the login.
            return false;
        }
        return true;
    }

    /**
     * Runs in two passes. With loginId empty it asks the server to resolve the typed ID, and the
     * answer comes back through handleLoginIdResult. With loginId set it authenticates that ID
     * synchronously and passes the result map to handleLoginResult.
     */
    private void attemptLogin() {
        // Ignores repeated taps while a pass is running, including the click produced by the
        // keyboard Done action.
        if (this.loginInProgress) {
            return;
        }

        this.loginInProgress = true;
        loginButton.setEnabled(false);

        try {
            // The user and company IDs are lower-cased so the server sees one form whatever the
            // user typed. The password keeps its case.
            String id = idInput.getText().toString().toLowerCase();
            String pw = passwordInput.getText().toString();
            String compId = companyIdInput.getText().toString().toLowerCase();
            Logger.debug("LoginProcess loginId : " + loginId);
            if (loginId.isEmpty()) {
                loginService.userIdToLoginId(id, compId, response -> handleLoginIdResult(id, response));
            } else {
                HashMap<String, String> loginResult = loginService.authLogin(loginId, pw, compId);
                handleLoginResult(loginResult);

            }
        }
        catch (Exception e) {
            // Any exception, such as a missing or non-numeric LoginFlag in handleLoginResult, only
            // removes the overlay and shows no dialog.
            ChatCommonHelper.removeProgressOverlay();
        }
        finally {
            // The button is re-enabled and the guard cleared 1000 ms after every pass, whether it
            // succeeded or failed. This blocks double taps for one second.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loginButton.setEnabled(true);
                    loginInProgress = false;
                }
            }, 1000);
        }
    }

    /**
     * Continues only when the response reports success and has a non-empty body string. Any other
     * case shows the cannot-connect error. The body is cast to String before the check, so it must
     * be a String or null.
     */
    private void handleLoginIdResult(String id, ApiResponse response) {

        String loginString = (String) response.getBody();
        Logger.debug("UserIdToLoginId -> " + loginString);

        if (response.isSuccess()) {
            if (!StringUtils.isEmpty(loginString)) {
                parseUserIdResponse(id, loginString);
                return;
            }
        }
        // Covers both a failed request and an empty body with the same cannot-connect message.
        showErrorDialog(getString(R.string.common_not_connect_server));
    }

    private void parseUserIdResponse(String id, String loginString) {
        try {

            // A body that is not valid JSON throws here and shows the cannot-connect dialog
            // instead of crashing.
            JSONObject object = new JSONObject(loginString);
            parseLoginIdResponse(id, object);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.common_not_connect_server));
        }

    }

    /**
     * Expects string fields "value" and "result", and getString throws JSONException if either is
     * missing. Only value "1" continues. The resolved login id is the part of "result" before the
     * first "@", so "kim@corp" gives "kim". A result that is empty or starts with "@" gives no
     * login id, and the typed id is used instead.
     */
    private void parseLoginIdResponse(String id, Object res) {

        try {

            // The caller passes the JSONObject it just parsed, so the cast holds for that path.
            JSONObject jsonObject = (JSONObject) res;
            Logger.debug("onUserIdToLoginIdSuccess jsonObject : " + jsonObject);


            String value = jsonObject.getString("value");
            String result = jsonObject.getString("result");

            Logger.debug("onUserIdToLoginIdSuccess VALUE : " + value + " | RESULT : " + result);

            // A value other than "1" only removes the overlay and shows no message.
            if (value.equals("1")) {
                String[] azData = result.split("@");

                // 로그인 아이디 설정
                loginId = "";
                // split always returns at least one element here. For "kim@corp" the first part is
                // "kim". For "@corp" it is empty, so the typed ID is used.
                if(azData.length > 0 && !azData[0].isEmpty())
                    loginId = azData[0];
                else
                    loginId = id;

                // 로그인 진행
                this.loginInProgress = false;

                // The guard is cleared first because the first pass still holds it. Without that,
                // the second call would return at once and the login would stop.
                attemptLogin();
            } else {
                ChatCommonHelper.removeProgressOverlay();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.common_not_connect_server));
        }

    }

    private void handleLoginResult(HashMap<String, String> loginResult) {

        // The old dialog is dismissed before a new one is made, so two error dialogs are never
        // stacked.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new ConfirmDialog(this);

        if (loginResult != null) {

            // LoginFlag is a numeric string. 1 means the password was accepted, and the other
            // known codes each map to their own message.
            int loginType = Integer.parseInt(loginResult.get("LoginFlag"));
            Logger.debug("LoginType : " + loginType);


            switch (loginType) {
                case 0:
                    ChatCommonHelper.removeProgressOverlay();
                    dialog.setContent(getString(R.string.login_error_0));
                    dialog.show();
                    break;
                case 1: // 로그인 성공
                    onPasswordCheckSuccess(loginResult);
                    break;
                case 2: // 로그인 횟수 카운트 error
                    ChatCommonHelper.removeProgressOverlay();
                    // Code 2 inserts the server's failure count into the message. For example, "3"
                    // becomes the integer 3 in the formatted text.
                    dialog.setContent(getString(R.string.login_error_2, Integer.valueOf(loginResult.get("LoginFailCount"))));
                    dialog.show();
                    break;

                case 3:
                    ChatCommonHelper.removeProgressOverlay();
                    dialog.setContent(R.string.login_error_3);
                    dialog.show();
                    break;
                case 4:
                    ChatCommonHelper.removeProgressOverlay();
                    dialog.setContent(R.string.login_error_4);
                    dialog.show();
                    break;
                case 5:
                    ChatCommonHelper.removeProgressOverlay();
                    dialog.setContent(R.string.login_error_5);
                    dialog.show();
                    break;
                case 6:
                    ChatCommonHelper.removeProgressOverlay();
                    dialog.setContent(R.string.login_error_6);
                    dialog.show();
                    break;
                case 7:
                    ChatCommonHelper.removeProgressOverlay();
                    // Code 7 uses the login_error_8 text. There is no case for 8, so 8 and any
                    // other unlisted code get the default message.
                    dialog.setContent(R.string.login_error_8);
                    dialog.show();
                    break;
                default: // 로그인 실패
                    ChatCommonHelper.removeProgressOverlay();
                    dialog.setContent(R.string.login_error_9);
                    dialog.show();
                    break;
            }
        } else {
            // A null result means authLogin returned no data, and the no-data message is shown.
            ChatCommonHelper.removeProgressOverlay();
            dialog.setContent(R.string.common_not_data);
            dialog.show();
        }
    }

    /**
     * Socket callbacks with no use on this screen are left empty to satisfy SocketListener.
     */
    @Override
    public void onMessageReceived(HashMap<String, String> message) {

    }

    @Override
    public void onLoginResult(Boolean success) {

    }

    @Override
    public void onJsonReceived(JSONObject json) {

    }

    @Override
    public void onChatRoomInfo(TalkMessage message, String title) {

    }

    @Override
    public void onMemberUpdate(String roomNo, ArrayList<RoomMember> friendList) {

    }

    @Override
    public void onRoomList(String ownerID, JSONArray rooms) {

    }

    @Override
    public void onRoomInfo(RoomInfo roomInfo) {

    }

    @Override
    public void onRoomJoin(String ownerID, String roomNo) {

    }

    @Override
    public void onRoomEvent(String ownerID, String event, String roomNo) {

    }

    @Override
    public void onError(String userId, String error) {

    }

    @Override
    public void onSocketClosed() {

    }

    @Override
    public void onServerInfo(Boolean isOpen, String host, int port) {

        if (isOpen) {

            // When the server is open, it asks for this user's mobile info to be reloaded and then
            // stops the socket after 200 ms. This gives the request a short time to be sent before
            // the socket closes.
            SocketCommon.requestReloadUserMobileInfo2(UserSession.userId, UserSession.compId);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SocketCommon.socket.stop();
                }
            }, 200);
        }
    }

    /**
     * 로그인처리 성공시점임.
     */
    private void onPasswordCheckSuccess(HashMap<String, String> loginResult) {

        // Uses the server-resolved login ID when there is one, otherwise the typed ID in lower
        // case, so it matches the ID that attemptLogin authenticated.
        final String userId;
        String input = "";
        if (loginId.isEmpty()) {
            input = idInput.getText().toString().toLowerCase();
        } else {
            input = loginId;
        }
        userId = input;


        Logger.debug("passwordCheckSuccess : " + userId);


        final String compId = companyIdInput.getText().toString().toLowerCase();
        final String loginToken = loginResult.get("LoginToken");
        // Full account key used for device and session calls. For example, user "kim" with company
        // "corp" gives "kim@corp".
        final String mUserId = userId + "@" + compId;
        Logger.debug("mUserId : " + mUserId + " | mCompId : " + compId);

        // 디바이스 정보 설정
        final AuthApi loginService = new AuthApi(EZTalkLoginActivity.this, mUserId, compId, loginToken);

        // This local AuthApi carries the account key, company and token, while the field built in
        // onCreate has only the context. Device calls below use the local one.
        Boolean isContinue = checkPlayServices();

        if (isContinue) {
            try {

                // An empty stored push token is replaced with "NOTOKEN", so registration goes
                // ahead even when FCM gave no token.
                String token = ChatCommonHelper.getPref(EZTalkLoginActivity.this, "registration_id", "");
                if(token.isEmpty()) token = "NOTOKEN";

                final String pushToken = token;
                if (!TextUtils.isEmpty(pushToken)) {

                    // The platform ANDROID_ID is the device identifier, and "MODEL RELEASE" is the
                    // device name sent with it.
                    final String deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                    // Handles the first registration attempt, which is sent with the flag false. 0
                    // and 400 are failures. 1 continues to startMainActivity. 2 means another
                    // device holds the registration and the user is asked whether to replace it. 4
                    // is an IP permission error.
                    final ValueCallback valueProgress = new ValueCallback() {
                        @Override
                        public void onProgress(int returnFlag) {
                            Logger.debug("returnFlag : " + returnFlag);
                            switch (returnFlag) {
                                case 0:
                                case 400:
                                    ChatCommonHelper.removeProgressOverlay();
                                    dialog.setContent(getString(R.string.login_try_device_error_0));
                                    dialog.show();
                                    break;

                                case 1:  // 등록 성공
                                    startMainActivity(mUserId, compId, loginToken, pushToken, deviceID);
                                    break;
                                case 2: // 이미 등록되었다.
                                    ChatCommonHelper.removeProgressOverlay();
                                    Logger.debug("등록된 기기 ");

                                    // A fresh dialog is needed because this prompt sets Yes/No
                                    // texts and an OK listener that the shared error dialog does
                                    // not have.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }

                                    dialog = new ConfirmDialog(EZTalkLoginActivity.this);
                                    dialog.setOkText(getString(R.string.common_yes));
                                    dialog.setCancelText(getString(R.string.common_no));

                                    dialog.setContent(getString(R.string.login_try_device_regist_confirm));

                                    // The prompt cannot be cancelled, so the user must pick Yes or
                                    // No.
                                    dialog.setDialogCancelable(false);

                                    // 기존 기기 정보 삭제 후 다시 등록
                                    View.OnClickListener confirmListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // On Yes, the overlay is shown and the dialog closed.
                                            // After 100 ms the old device record is deleted and
                                            // this device is registered again with the flag true.
                                            ChatCommonHelper.showProgressOverlay(EZTalkLoginActivity.this, true);
                                            dialog.dismiss();

                                            new android.os.Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    loginService.deleteDeviceInfo(mUserId, compId, new ValueCallback() {
                                                        @Override
                                                        public void onProgress(int returnFlag) {
                                                            // Registration is retried only when the delete
                                                            // returns 200. Any other code shows the logout error
                                                            // and ends the login here.
                                                            if(returnFlag == 200) {
                                                                loginService.setDeviceInfo(mUserId, deviceID, Build.MODEL + " " + Build.VERSION.RELEASE, pushToken, compId, true, new ValueCallback() {
                                                                    @Override
                                                                    public void onProgress(int returnFlag) {

                                                                        // In the retry, only 0 (error dialog) and 1
                                                                        // (continue) are handled.
                                                                        switch (returnFlag) {
                                                                            case 0:
                                                                                ChatCommonHelper.removeProgressOverlay();
                                                                                ConfirmDialog errorDialog = new ConfirmDialog(EZTalkLoginActivity.this);
                                                                                errorDialog.setContent(getString(R.string.login_try_device_error_0));
                                                                                errorDialog.show();
                                                                                break;
                                                                            case 1:  // 등록 성공
                                                                                startMainActivity(mUserId, compId, loginToken, pushToken, deviceID);
                                                                                break;
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onResult(Object result) {

                                                                    }
                                                                });
                                                            } else {
                                                                ChatCommonHelper.removeProgressOverlay();
                                                                ConfirmDialog errorDialog = new ConfirmDialog(EZTalkLoginActivity.this);
                                                                errorDialog.setContent(getString(R.string.common_logout_error));
                                                                errorDialog.show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onResult(Object result) {

                                                        }
                                                    });
                                                }
                                            }, 100);

                                        }
                                    };
                                    dialog.setOkListener(confirmListener);
                                    dialog.show();
                                    break;
                                case 4:
                                    ChatCommonHelper.removeProgressOverlay();
                                    dialog.setContent(R.string.common_error_IP);
                                    dialog.show();
                                    break;

                            }
                        }

                        @Override
                        public void onResult(Object returnFlag) {

                        }
                    };
                    // Starts device registration. All further progress happens in valueProgress.
                    loginService.setDeviceInfo(mUserId, deviceID, Build.MODEL + " " + Build.VERSION.RELEASE, pushToken, compId, false, valueProgress);

                } else {
                    ChatCommonHelper.removeProgressOverlay();
                    dialog.setContent(getString(R.string.login_not_push_token));
                    dialog.show();
                }

            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            // Play Services is not available, so only the overlay is removed. checkPlayServices
            // has already shown its dialog or finished the activity.
            ChatCommonHelper.removeProgressOverlay();
        }
    }

    /**
     * Asks FCM for the registration token and stores the result under "registration_id" for
     * onPasswordCheckSuccess to read later. Both failure paths store "NOTOKEN", so the key holds a
     * value even when FCM fails.
     */
    private void registerPushTokenInBackground() {

        Logger.debug("registerInBackground");

        FirebaseMessaging.getInstance()
                .getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // An unsuccessful task can reach both this listener and the failure listener. Each
                // stores the same "NOTOKEN", so storing it twice changes nothing.
                if (!task.isSuccessful()) {
                    sendRegistrationIdToBackend("NOTOKEN");
                    Logger.debug("Fetching FCM registration token failed -> " + task.getException());
                    return;
                }

                // The token is also kept in registrationToken, but login reads it back from
                // preferences, not from the field.
                registrationToken = task.getResult();
                Logger.debug("registerInBackground : " + registrationToken);
                sendRegistrationIdToBackend(registrationToken);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                sendRegistrationIdToBackend("NOTOKEN");
            }
        });
    }

    /**
     * Last token FCM returned during this activity's life. It is written only by the completion
     * listener above.
     */
    String registrationToken;


    private void sendRegistrationIdToBackend(String token) {
        Logger.debug("sendRegistrationIdToBackend : " + token);
        // Despite the name, this only writes the token to local preferences. The server receives
        // it later in setDeviceInfo.
        ChatCommonHelper.putPref(this, "registration_id", token);
    }

    @Override
    public void onClick(View v) {
        // Three views share this handler. The background hides the keyboard, the button starts a
        // login, and the logo counts taps.
        switch (v.getId()) {
            case R.id.layout_login_main:
                // Hides the keyboard for each input field in turn, whichever one has focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(companyIdInput.getWindowToken(), 0);

                break;
            case R.id.btn_login:

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                dialog = new ConfirmDialog(this);

                // Fields are checked in order ID, password, company, and only the first empty one
                // is reported. For example, empty password and company show only the password
                // message.
                if (idInput.getText().toString().length() == 0) {
                    dialog.setContent(R.string.login_not_input_ID);
                    dialog.show();
                } else if (passwordInput.getText().toString().length() == 0) {
                    dialog.setContent(R.string.login_not_input_PW);
                    dialog.show();
                } else if (companyIdInput.getText().toString().length() == 0) {
                    dialog.setContent(R.string.login_not_input_CoID);
                    dialog.show();
                } else {
                    // The overlay is shown first, and attemptLogin runs 50 ms later. This gives
                    // the overlay time to draw before the synchronous authLogin call blocks the
                    // main thread.
                    ChatCommonHelper.showProgressOverlay(EZTalkLoginActivity.this, true);
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            attemptLogin();
                        }
                    }, 50);
                }

                break;
            case R.id.iv_logo:
                logoTapCount++;
                // Every tap from the tenth onward passes this test. The text is set only while the
                // label is invisible, so it is written once.
                if(logoTapCount >= 10) {

                    if(serverText.getVisibility() == View.INVISIBLE) {
                        serverText.setText("talk-server.example:31301 | 2.0.22.180 | com.belrazo.eztalk | windows");

                        serverText.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the Done action counts. It goes through performClick, so the same empty-field
        // checks and overlay apply as for a tap. It is attached to the password and company
        // fields.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            loginButton.performClick();
            handled = true;
        }
        return handled;
    }

    /**
     * 정상적인 로그인성공 후 Home화면으로
     */
    final void startMainActivity(final String mUserID, final String mCompId, final String mLoginToken, final String mPushToken, final String mDeviceId) {

        Logger.debug("startMainActivity : mUserID : " + mUserID + " | mCompId : " + mCompId + " | mPushToken : " + mPushToken + " | mDeviceId : " + mDeviceId);

        // Sends a no-op call with the device IP, built with the new login token, to check whether
        // this IP may log in. The reply is routed to handleLoginCode.
        final AuthApi apiServices = new AuthApi(EZTalkLoginActivity.this, mUserID, mCompId, mLoginToken);

        apiServices.sendNoop(mUserID, mCompId, ChatCommonHelper.getIP_forIPpermit(this), response -> handleLoginCode(mUserID, mCompId, mLoginToken, mPushToken, mDeviceId, response));
    }

    private void handleLoginCode(String mUserID, String mCompId, String mLoginToken, String mPushToken, String mDeviceId, String response) {

        try {

            // The reply is a numeric string. A non-numeric reply is caught and printed, and no
            // branch runs.
            int loginResult = Integer.parseInt(response);

            handleLoginType(loginResult, mUserID, mCompId, mLoginToken, mPushToken, mDeviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 1 means the IP is allowed and loading starts. 0 means the IP is denied. Any other value is
     * treated as no data. The two failure dialogs cannot be cancelled.
     */
    private void handleLoginType(int loginResult, String mUserID, String mCompId, String mLoginToken, String mPushToken, String mDeviceId) {
        switch (loginResult) {
            // 사용 가능 IP
            case 1:
                // progressHandler gets this thread's progress and opens the PIN screen at 100.
                LoginThread loginThread = new LoginThread(EZTalkLoginActivity.this, progressHandler);
                loginThread.setCredentials(mUserID, mCompId, mLoginToken);
                String oldUserID = ChatCommonHelper.getPref(this, "curUserId", "");
                Logger.debug("oldUserID : " + oldUserID + " | mUserID : " + mUserID);
                // Compared with the account key saved at the last login. For a different user, for
                // example "lee@corp" after "kim@corp", the thread shows progress and the image
                // cache is cleared so the previous user's pictures are not shown.
                if (!mUserID.equals(oldUserID)) {
                    loginThread.setProgressEnabled(true);
                    PicassoHelper.clearCache(this);
                }
                // The overlay is removed here. The loading dialog opened later in
                // showLoadingAndHideKeyboard takes its place.
                ChatCommonHelper.removeProgressOverlay();

                loginThread.start();
                // Saves the account, token, push token and device ID for later sessions. The next
                // login compares against the curUserId stored here.
                ChatCommonHelper.putPref(this, "curCompId", mCompId);
                ChatCommonHelper.putPref(this, "curUserId", mUserID);
                ChatCommonHelper.putPref(this, "loginToken", mLoginToken);
                ChatCommonHelper.putPref(this, "registration_id", mPushToken);
                ChatCommonHelper.putPref(this, "deviceID", mDeviceId);

                // Fetches the user's profile map in the user's language. onLoginTokenReceived
                // stores it in the session and opens the loading dialog.
                new OrgUserInfoService(EZTalkLoginActivity.this, mUserID, mCompId, mLoginToken).requestUserMap(
                        mUserID,
                        mCompId,
                        ChatCommonHelper.getUserLanguage(this)
                        , map -> onLoginTokenReceived(mLoginToken, map)

                );

                break;
            // IP접근권한 없음
            case 0:
                ChatCommonHelper.removeProgressOverlay();
                Logger.debug("startMainActivity fail ");
                ConfirmDialog ipDialog = new ConfirmDialog(this);
                ipDialog.setContent(R.string.common_error_IP);
                ipDialog.show();
                ipDialog.setCancelable(false);
                break;
            // 그외 기타오류
            default:
                ChatCommonHelper.removeProgressOverlay();
                ConfirmDialog errorDialog = new ConfirmDialog(this);
                errorDialog.setContent(R.string.common_not_data);
                errorDialog.show();
                errorDialog.setCancelable(false);
                break;
        }
    }

    private void onLoginTokenReceived(String mLoginToken, HashMap<String, String> results) {

        // The profile map fills the static session fields. The login token is stored in loginName.
        UserSession.setUserInfo(results);
        UserSession.loginName = mLoginToken;
        showLoadingAndHideKeyboard();
    }

    private void showLoadingAndHideKeyboard() {

        // Opens the dialog that progressHandler updates and later dismisses.
        ProgressDialogHelper.getInstance().show(this);
        ProgressDialogHelper.getInstance().setMessage("Loading...");

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
    }

    private void showErrorDialog(String message) {


        // Removes the overlay and replaces the shared dialog with a non-cancellable single-button
        // error.
        ChatCommonHelper.removeProgressOverlay();
        dialog = new ConfirmDialog(this);
        dialog.setOkText(getString(R.string.common_yes));
        dialog.setContent(message);
        dialog.show();
        dialog.setCancelable(false);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //Check whether permission has been granted.
        if (requestCode == 9000) {
            // This handles the code-9000 request from onCreate. The push token is fetched only
            // when every permission is granted. Otherwise the activity lists the denied names in a
            // toast and finishes.
            if (ChatCommonHelper.allValid(grantResults)) {
                registerPushTokenInBackground();
            } else {
                // Builds a comma-separated list of denied permissions. For example, both denied
                // gives "accounts, storage" using the localized names.
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i < permissions.length - 1; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (!TextUtils.isEmpty(sb.toString()))
                            sb.append(", ");
                        if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                            sb.append(getString(R.string.permission_GET_ACCOUNTS));
                        } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            sb.append(getString(R.string.permission_WRITE_EXTERNAL_STORAGE));
                        }
                    }
                }
                Toast.makeText(this, String.format(getString(R.string.permission_exit), sb.toString()), Toast.LENGTH_LONG).show();
                this.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {

        Logger.debug("EZTalkLoginActivity onBackPressed()");

        // Closes every activity in the task, then ends the process with System.exit(0). Nothing
        // from this app stays in memory after Back on the login screen.
        finishAffinity();

        System.runFinalization();
        System.exit(0);
        super.onBackPressed();
    }

    /**
     * Lifecycle overrides that only log before calling the superclass.
     */
    @Override
    protected void onDestroy() {
        Logger.debug("EZTalkLoginActivity onDestory()");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug("EZTalkLoginActivity onPause()");
        super.onPause();
    }
}
