/*
 * Lets the user rename a chat room. onCreate reads the RoomID and RoomTitle extras and fills the
 * single-line name field, and a text watcher keeps a character counter in step with it. The
 * complete button, or the keyboard's Done key, calls saveRoomName. If the name is unchanged,
 * saveRoomName finishes at once with result code 110. Otherwise a blank entry is replaced with the
 * member names and RoomDataSource is asked to store the name. Its callback passes the result
 * string to handleSaveResult, which updates the in-memory room, broadcasts a list refresh, writes
 * the local database and reports the outcome in a dialog.
 */
package com.belrazo.eztalk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.eztalk.customview.ConfirmDialog;

import app.chat.common.AppLog;
import app.chat.common.UserSession;

import app.chat2.RoomInfo;
import app.chat2.RoomManager;

import app.data.RoomDataSource;

import app.db.ChatDatabase;

import app.security.Logger;

public class EZTalkRoomSettingActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, TextView.OnEditorActionListener {
    private TextView nameCountView;        // 입력글자수 갯수
    private TextView completeButton;    // 완료버튼
    private EditText roomNameInput;        // 방이름
    private ImageView exitButton;
    /**
     * Taken from the RoomID extra and used as the key for RoomManager, RoomDataSource and
     * ChatDatabase.
     */
    private String roomId;
    /**
     * Title shown when the screen opened. saveRoomName compares the input against it to skip
     * saving when nothing changed.
     */
    private String originalRoomTitle;
    private String logTag = EZTalkRoomSettingActivity.class.getSimpleName();

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Done runs the same save as tapping the complete button, through the listener set in
            // onCreate. The null check matches the one made when that listener is registered.
            if (completeButton != null) {
                completeButton.callOnClick();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the length of the whole current text, spaces included. For example, "Team A" shows
        // 6.
        nameCountView.setText(String.valueOf(s.toString().length()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logPageEntry(logTag, "onCreate");
        setContentView(R.layout.activity_eztalk_roomsetting);
        nameCountView = findViewById(R.id.tv_roomname_namecount);
        roomNameInput = findViewById(R.id.et_roomname);
        // With single-line input, the Enter key sends an editor action instead of inserting a
        // newline, so Done reaches onEditorAction.
        roomNameInput.setSingleLine();
        roomNameInput.addTextChangedListener(this);
        roomNameInput.setOnEditorActionListener(this);
        exitButton = findViewById(R.id.btn_userinfo_exit);
        // 완료버튼
        completeButton = findViewById(R.id.tv_complete);
        if (completeButton != null) {
            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveRoomName();
                }
            });
        }

        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  onBackPressed();
                                              }
                                          }
            );
        }

        if (getIntent().getExtras().getString("RoomID") != null) {
            roomId = getIntent().getExtras().getString("RoomID");
        }

        if (getIntent().getExtras().getString("RoomTitle") != null) {
            originalRoomTitle = getIntent().getExtras().getString("RoomTitle");
        }

        // A title containing a comma is replaced by what RoomDataSource.getRoomTitle returns
        // before it is shown and used for the unchanged-name comparison.
        if (!TextUtils.isEmpty(originalRoomTitle) && originalRoomTitle.contains(",")) {
            originalRoomTitle = new RoomDataSource(this, UserSession.userId, UserSession.compId, UserSession.loginName).getRoomTitle(String.valueOf(2), originalRoomTitle);
        }

        // setText fires onTextChanged, so the counter shows the title's length as soon as the
        // screen opens.
        if (!TextUtils.isEmpty(originalRoomTitle)) {
            roomNameInput.setText(originalRoomTitle);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    private void saveRoomName() {
        String userInputRoomTitle = roomNameInput.getText().toString();
        // The comparison is exact and untrimmed: "Room " against "Room" counts as a change. If no
        // title came in, equals is false and any input takes the save path.
        if (userInputRoomTitle.equals(originalRoomTitle)) {
            setResult(110, new Intent());
            finish();
        } else {
            String roomTitle = userInputRoomTitle;
            // Whitespace-only input is replaced with the room's member names. If RoomManager has
            // no room for roomId, the blank input is sent as typed.
            if (roomTitle.trim().isEmpty()) {
                RoomInfo room_info = RoomManager.getInstance().getRoom(roomId);
                if (room_info != null) {
                    roomTitle = room_info.getMemberNames();
                    Logger.debug("room_info.default_room_name : " + roomTitle);
                }
            }

            // The lambda needs an effectively final copy because roomTitle may be reassigned
            // above.
            final String finalRoomName = roomTitle;
            // The save is asynchronous, so the screen stays open until the callback delivers a
            // result.
            new RoomDataSource(this, UserSession.userId, UserSession.compId, UserSession.loginName).setRoomTitle(UserSession.userId, roomId, roomTitle, UserSession.compId, (result) -> onRoomNameSaved(finalRoomName, result));
        }
    }

    /**
     * Only the exact string "OK" counts as success. The in-memory room is updated and a list
     * refresh is broadcast before ChatDatabase.updateRoomName runs. If that call returns false,
     * the error dialog shows and the screen stays open.
     */
    private void handleSaveResult(String result, String roomTitle) {
        if (result.equals("OK")) {
            RoomInfo room_info = RoomManager.getInstance().getRoom(roomId);
            if (room_info != null) {
                // Both the displayed title and the user-defined name take the new value, so the
                // in-memory room reflects the rename before the refresh broadcast is handled.
                room_info.roomTitle = roomTitle;
                room_info.userDefineRoomName = roomTitle;
                Intent intent = new Intent();
                intent.setAction("ROOM_LIST_REFRESH_SOCKET");
                sendBroadcast(intent);
            }
            if (ChatDatabase.getInstance().updateRoomName(roomTitle, roomId)) {
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setContent(R.string.roomSetting_save);
                View.OnClickListener ok = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
                // Setting the result and finishing inside the dismiss listener means the screen
                // closes with code 110 however the success dialog is closed, not only through its
                // OK button.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Intent resultIntent = new Intent();
                        setResult(110, resultIntent);
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.setOkListener(ok);
                dialog.show();
            } else {
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setContent(R.string.roomSetting_save_error);
                dialog.show();
            }
        } else {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setContent(R.string.roomSetting_save_error);
            dialog.show();
        }
    }

    /**
     * Forwards to handleSaveResult with the arguments in the order that method takes them.
     */
    private void onRoomNameSaved(String roomTitle, String result) {
        handleSaveResult(result, roomTitle);
    }
}
