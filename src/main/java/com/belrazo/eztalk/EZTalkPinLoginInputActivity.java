/*
 * Collects a four-character PIN twice, checks that both entries match, then stores it as a
 * preference, starts the socket service and opens the main screen. onCreate registers this
 * activity as listener on the background layout, the confirmation field and the login button.
 * onClick runs the checks. The keyboard's Done key on the confirmation field clicks the login
 * button, so both paths go through the same checks. Back closes the whole task and kills the
 * process rather than returning to an earlier screen.
 */
package com.belrazo.eztalk;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.eztalk.customview.ConfirmDialog;
import com.belrazo.eztalk.service.SocketIntentService;

import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;

import app.security.Logger;

public class EZTalkPinLoginInputActivity extends LocaleBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private EditText pinInput;            //PIN 입력칸
    private EditText reInputPin;        //PIN확인 입력칸
    private View mainLayout;            // Main 레이아웃
    private Button loginButton;            // 로그인 버튼
    private String logTag = EZTalkPinLoginInputActivity.class.getSimpleName();

    /**
     * Called only after onClick has confirmed both strings are four characters long and equal.
     * reInputPinStr is accepted but not read here. The socket service is started before the PIN is
     * saved and the main screen is launched.
     */
    private void navigateToMain(String pinInputStr, String reInputPinStr) {
        // 소켓 서비스 시작
        SocketIntentService.startSocketService(this.getApplicationContext());

        // Pin번호 설정
        ChatCommonHelper.putPref(this, "LoginPinNumber", pinInputStr);

        Intent mainIntent = new Intent(EZTalkPinLoginInputActivity.this, EZTalkMainActivity.class);
        // NO_USER_ACTION keeps onUserLeaveHint from firing on this screen as it is replaced.
        // CLEAR_TOP means that if EZTalkMainActivity is already in the task, the activities above
        // it are closed instead of a second copy being stacked.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
    }

    @Override
    public void onBackPressed() {
        Logger.debug("EZTalkPinLoginInputActivity onBackPressed()");

        // Finishes this and every activity below it in the task, then removes the task from
        // recents before the process is killed.
        finishAffinity();
        System.runFinalization();
        finishAndRemoveTask();
        ActivityManager tMgr = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
        android.os.Process.killProcess(android.os.Process.myPid());
        tMgr.killBackgroundProcesses("com.belrazo.eztalk");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_pininput_main:
                // Tapping the background hides the keyboard for both PIN fields. A field's text is
                // left as it is.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(reInputPin.getWindowToken(), 0);
                break;
            case R.id.btn_pininput_login:
                // Trimming means surrounding spaces don't count toward the length. For example, "
                // 1234 " becomes "1234" and passes the four-character check.
                String pinInputStr = pinInput.getText().toString().trim();
                String reInputPinStr = reInputPin.getText().toString().trim();

                ConfirmDialog dialog = new ConfirmDialog(this);
                // Only the length is checked here, and the same holds for the confirmation check
                // below. The failure dialogs for length keep whatever text was typed.
                if (pinInputStr.length() != 4) {
                    dialog.setContent(R.string.pinInput_not_input_pin);
                    dialog.show();
                    return;
                }

                if (reInputPinStr.length() != 4) {
                    dialog.setContent(R.string.pinInput_not_input_pin_check);
                    dialog.show();
                    return;
                }

                // On a mismatch, both fields are cleared so the user enters the PIN again from the
                // start. For example, "1234" against "1243" shows the not-equal dialog and empties
                // both fields.
                if ((pinInputStr.equals(reInputPinStr)) == false) {
                    dialog.setContent(R.string.pinInput_not_equal);
                    dialog.show();
                    pinInput.setText("");
                    reInputPin.setText("");
                    return;
                }

                // 로그인
                navigateToMain(pinInputStr, reInputPinStr);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logPageEntry(logTag, "onCreate");
        setContentView(R.layout.activity_eztalk_pinlogin_input);
        // 메인 레이아웃 Click 이벤트 등록
        mainLayout = findViewById(R.id.layout_pininput_main);
        mainLayout.setOnClickListener(this);

        // PIN처리
        pinInput = findViewById(R.id.et_pininput_id);
        reInputPin = findViewById(R.id.et_pininput_reid);
        // Only the confirmation field listens for editor actions, so Done on the first field does
        // not submit.
        reInputPin.setOnEditorActionListener(this);

        // 로그인 버튼
        loginButton = findViewById(R.id.btn_pininput_login);
        loginButton.setOnClickListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only IME_ACTION_DONE is consumed. Any other action returns false and is left to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            loginButton.performClick();
            handled = true;
        }
        return handled;
    }
}
