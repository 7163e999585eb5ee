/*
 * Lets the session user edit their profile message. The starting text comes from a DataHolder key
 * in the "userinfo_profile" extra, and input is capped at maxLength characters. The complete
 * button calls submitProfile, which strips line breaks and sends the text to the server.
 * onProfileSaved then either saves the text locally and returns it to the caller under the same
 * extra key with RESULT_OK, or shows an error popup and keeps the screen open. A live counter
 * shows the current length next to the limit.
 */
package com.belrazo.eztalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.DataHolder;
import app.chat.common.AppLog;
import app.chat.common.PopupManager;
import app.chat.common.UserSession;
import app.data.OrgUserInfoService;
import app.db.ChatDatabase;
import app.security.Logger;

public class EZTalkUserInfoProfileActivity extends BaseActivity implements TextWatcher {
    private String logTag = EZTalkUserInfoProfileActivity.class.getSimpleName();

    /**
     * Kept as text because it is shown in the label and the hint. It is parsed to an int for the
     * length filter.
     */
    private String maxLength = "50";

    private TextView maxSizeView;
    private TextView msgCountView;
    private EditText profileEdit;
    private ImageView exitButton;
    private TextView completeButton;
    private String originalProfile;

    public void submitProfile() {

        // Both CR and LF are removed, so "a\nb" is sent as "ab".
        final String profileMessage = this.profileEdit.getText().toString().replaceAll("\\r|\\n", "");
        Logger.debug("profileMessage : " + profileMessage);
        OrgUserInfoService userInfoService = new OrgUserInfoService(this, UserSession.userId, UserSession.compId, UserSession.loginName);
        userInfoService.setProfileMessage(UserSession.userId, UserSession.compId, profileMessage, (ret) -> onProfileSaved(
                profileMessage, ret));
    }

    private void onProfileSaved(String value, Boolean ret) {
        // A null or false result leads to the error popup, and the screen stays open for another
        // try.
        if (ret == Boolean.TRUE) {
            finishWithProfile(value);
        } else showSaveError();
    }

    private void showSaveError() {
        PopupManager popupManager = PopupManager.getInstance(this);
        popupManager.setPopupProgress(R.string.userinfoProfile_error);
        popupManager.showPopup();
        popupManager.popup.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupManager.dismissPopup();
            }
        });
    }

    /**
     * Updates the local database and UserSession first. The caller then receives the text through
     * a new DataHolder key rather than as the raw string.
     */
    private void finishWithProfile(String value) {
        ChatDatabase.getInstance().updateProfile(UserSession.userId, value);
        UserSession.profile = value;
        Intent data = new Intent();
        data.putExtra("userinfo_profile", DataHolder.store(value));

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logPageEntry(logTag, "onCreate");
        setContentView(R.layout.activity_eztalk_userinfo_profile);
        this.maxSizeView = findViewById(R.id.tv_userinfo_profile_msg_maxsize);
        this.msgCountView = findViewById(R.id.tv_userinfo_profile_msgcount);
        this.profileEdit = findViewById(R.id.et_userinfo_profile_msg);
        this.exitButton = findViewById(R.id.btn_userinfo_exit);

        this.completeButton = findViewById(R.id.tv_complete);

        if( completeButton != null) {
            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitProfile();
                }
            });
        }

        if( exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        if( maxSizeView != null) {
            maxSizeView.setText("/" + maxLength);
        }

        String value = getIntent().getStringExtra("userinfo_profile");
        originalProfile = (String) DataHolder.retrieve(value);
        // The filter, hint and counter are set up only when a profile text was passed in and the
        // EditText exists. Because setText runs after addTextChangedListener, the counter starts
        // with the initial length.
        if (originalProfile != null && profileEdit != null) {
            InputFilter[] userProfileFilterArray = new InputFilter[1];
            userProfileFilterArray[0] = new InputFilter.LengthFilter(Integer.parseInt(maxLength));
            profileEdit.setFilters(userProfileFilterArray);
            profileEdit.setHint(String.format(getString(R.string.userinfoProfile_hint), maxLength));
            profileEdit.addTextChangedListener(this);
            profileEdit.setText(originalProfile);
        }
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard; profileEdit must have been found in onCreate.
        super.onPause();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                profileEdit.getWindowToken(), 0);
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Counts the raw text, including line breaks that submitProfile later strips.
        this.msgCountView.setText(String.valueOf(s.toString().length()));
    }
}
