/*
 * Creates a new chat group or edits an existing one, depending on the integer extra read in
 * onCreate: 1 for create, 2 for modify. Members are held in UserListAdapter2. The add button hands
 * the current list to EZTalkSelectDeptActivity through DataHolder and takes the selection back in
 * onActivityResult. Saving checks the title and member count, collects the UserID values and calls
 * GroupService. The returned room id goes to showSaveResult, which records the group in
 * ChatDatabase and finishes with RESULT_OK on success. The member list survives recreation through
 * a DataHolder key kept in the saved state.
 */
package com.belrazo.eztalk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import com.belrazo.eztalk.customview.ConfirmDialog;

import app.chat.list.UserListAdapter2;

import app.data.GroupService;

import app.db.ChatDatabase;

import app.chat.common.AppLog;
import app.chat.common.UserSession;
import app.chat.common.ValueCallback;

import app.chat.DataHolder;

import app.security.Logger;

public class EZTalkGroupControlActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
    private String TAG;
    private int maxTitleLength;
    private TextView createButtonText;
    private TextView titleText;
    private ImageView exitButton;
    private LinearLayout createButton;
    private ListView memberList;
    private UserListAdapter2 memberAdapter;
    private LinearLayout addMemberButton;
    private TextView titleCountText;
    private TextView maxCountText;
    private EditText groupTitleInput;
    private ArrayList<HashMap<String, String>> members;
    /**
     * 1 means create and 2 means modify. Any other value keeps the default labels and loads no
     * members. groupId is set only in mode 2.
     */
    private int mode;
    private String groupId;

    /**
     * Removing a row changes only the adapter's list. Nothing reaches GroupService until the user
     * saves.
     */
    private UserListAdapter2.UserRemoveListener memberClickListener = new UserListAdapter2.UserRemoveListener() {
        @Override
        public void onItemRemove(int position) {
            memberAdapter.removeItem(position);
        }
    };

    /**
     * Set here, before onCreate reads maxTitleLength for the input filter and the "/20" label.
     */
    public EZTalkGroupControlActivity() {
        TAG = "EZTalkGroupControlActivity";
        maxTitleLength = 20;
    }

    /**
     * A null roomId from the service means the server call failed. Otherwise the group is also
     * stored through ChatDatabase.createGroup, and if that returns false the same error dialog is
     * shown. For a mode other than 1 or 2, the dialogs show with no content set.
     */
    private void showSaveResult(String roomId, String title, ArrayList<String> users) {
        if (roomId == null) {
            ConfirmDialog errorDialog = new ConfirmDialog(this);
            if (mode == 1) {
                errorDialog.setContent(R.string.groupControl_add_error);
            } else if (mode == 2) {
                errorDialog.setContent(R.string.groupControl_modify_error);
            }
            errorDialog.show();
        } else if (ChatDatabase.getInstance().createGroup(UserSession.userId, roomId, title, UserSession.compId, users)) {
            final ConfirmDialog dialog = new ConfirmDialog(this);
            if (mode == 1) {
                dialog.setContent(R.string.groupControl_add);
            } else if (mode == 2) {
                dialog.setContent(R.string.ImageViewer_download_ok);
            }
            // The OK button only dismisses the dialog. Setting the result, flagging sync and
            // finishing all happen in the dismiss listener, so they follow the dismissal itself
            // rather than the button press.
            View.OnClickListener onClickListener = (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            DialogInterface.OnDismissListener onDismissListener = (new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    dialog.dismiss();
                    // Sets the static GroupService.syncing flag before the screen finishes.
                    GroupService.syncing = true;
                    finish();
                }
            });

            dialog.setOkListener(onClickListener);
            dialog.setOnDismissListener(onDismissListener);
            dialog.show();
        } else {
            ConfirmDialog errorDialog = new ConfirmDialog(this);
            if (mode == 1) {
                errorDialog.setContent(R.string.groupControl_add_error);
            } else if (mode == 2) {
                errorDialog.setContent(R.string.groupControl_modify_error);
            }
            errorDialog.show();
        }
    }

    private boolean validateInput() {
        // The trimmed length is checked, so a title of "   " counts as 0 and fails, and the field
        // is then cleared to "". The title is checked first, so when both the title and the member
        // list are empty, only the name prompt appears.
        int titleCount = groupTitleInput.getText().toString().trim().length();
        Logger.debug("tv_GroupTitleCount.getText().toString() : " + groupTitleInput.getText().toString());
        int memberCount = memberAdapter.getCount();
        Logger.debug("titleCount : " + titleCount);

        if (titleCount == 0) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setContent(R.string.groupControl_request_name);
            dialog.show();
            if (groupTitleInput != null) {
                groupTitleInput.setText("");
            }
            return false;
        } else if (memberCount == 0) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setContent(R.string.groupControl_request_member);
            dialog.show();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed return from the member picker (request 200) replaces the list, so a
        // cancelled pick keeps the current members. DataHolder.take fetches the list by the key
        // carried in the result extras.
        if (resultCode == RESULT_OK && requestCode == 200) {
            Bundle b = data.getExtras();
            ArrayList<HashMap<String, String>> selectedList = (ArrayList<HashMap<String, String>>) DataHolder.take(b.get("select_deptlist_request_users"));
            memberAdapter.setItems(selectedList);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_groupadd_useradd: {
                Intent intent = new Intent(this, EZTalkSelectDeptActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The current members are stored in DataHolder, and only the returned key travels
                // in the extra. The picker's result is read back under the same extra name.
                intent.putExtra("select_deptlist_request_users", DataHolder.store(memberAdapter.getItems()));
                intent.putExtra("fromGroup", "TRUE");
                startActivityForResult(intent, 200);
                break;
            }
            case R.id.ll_navi_create: {
                if (validateInput()) {
                    final GroupService groupService = new GroupService(this, UserSession.userId, UserSession.compId, UserSession.loginName);
                    ArrayList<HashMap<String, String>> items = memberAdapter.getItems();
                    final ArrayList<String> userIds = new ArrayList<>();
                    // Collects each row's "UserID" in adapter order. A row without that key adds
                    // null.
                    for (int i = 0; i < items.size(); i++) {
                        HashMap<String, String> item = items.get(i);
                        String userId = item.get("UserID");
                        userIds.add(userId);
                    }
                    // The title is sent as typed, untrimmed. validateInput only checked its
                    // trimmed length.
                    final String title = groupTitleInput.getText().toString();
                    if (mode == 1) {
                        // GroupService gets a shallow clone, so any change it makes to its list
                        // leaves userIds as they are. showSaveResult later passes userIds to
                        // ChatDatabase.createGroup.
                        groupService.createGroup(UserSession.userId, (ArrayList<String>) userIds.clone(), title, UserSession.compId, new ValueCallback() {
                            @Override
                            public void onResult(Object o) {
                                showSaveResult((String) o, title, userIds);
                            }

                            @Override
                            public void onProgress(int o) {

                            }
                        });
                    } else if (mode == 2) {
                        // Same flow for modify, using groupId from the intent. In both modes the
                        // result goes to showSaveResult, which also calls
                        // ChatDatabase.createGroup.
                        groupService.updateGroup(UserSession.userId, groupId,
                                (ArrayList<String>) userIds.clone(), title, UserSession.compId, new ValueCallback() {
                                    @Override
                                    public void onResult(Object o) {
                                        showSaveResult((String) o, title, userIds);
                                    }

                                    @Override
                                    public void onProgress(int o) {

                                    }
                                });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logPageEntry(TAG, "onCreate");
        setContentView(R.layout.activity_eztalk_group_control);

        titleText = findViewById(R.id.tv_navi_title);
        createButtonText = findViewById(R.id.tv_navi_create);
        createButton = findViewById(R.id.ll_navi_create);
        if (createButton != null) {
            createButton.setOnClickListener(this);
        }

        exitButton = findViewById(R.id.btn_userinfo_exit);
        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        titleCountText = findViewById(R.id.tv_groupadd_namecount);
        maxCountText = findViewById(R.id.tv_groupadd_namecount_maxsize);
        groupTitleInput = findViewById(R.id.et_groupadd_name);
        groupTitleInput.setSingleLine();
        // The watcher is attached before mode 2 fills in the stored title, so the count label
        // already shows that title's length.
        groupTitleInput.addTextChangedListener(this);

        InputFilter[] filters = new InputFilter[1];
        // The filter caps the title at 20 characters. TextView also applies it on setText, so a
        // longer stored title in mode 2 is cut to 20.
        filters[0] = new InputFilter.LengthFilter(maxTitleLength);
        groupTitleInput.setFilters(filters);

        // With maxTitleLength at 20 the label reads "/20", next to the live count.
        maxCountText.setText("/" + maxTitleLength);
        memberList = findViewById(R.id.lv_groupadd);
        mode = getIntent().getExtras().getInt("InentlMode");

        String title = getString(R.string.groupControl_title_add);
        String createButtonString = getString(R.string.common_modify);
        if (mode == 1) {
            members = new ArrayList<>();
            // Create mode starts with an empty list unless a saved list is restored after
            // recreation.
            if ((savedInstanceState != null) && (savedInstanceState.containsKey("saveInstance_member_data"))) {
                members = (ArrayList<HashMap<String, String>>) DataHolder.retrieve(savedInstanceState.getString("saveInstance_member_data"));
            }

            title = getString(R.string.groupControl_title_add);
            createButtonString = getString(R.string.chat_add);
        } else if (mode == 2) {
            String groupTitle = getIntent().getExtras().getString("GroupTitle");
            groupTitleInput.setText(groupTitle);
            groupId = getIntent().getExtras().getString("GroupID");
            // Members are loaded from ChatDatabase only on first creation. After recreation the saved
            // list is used, so unsaved edits survive.
            if (savedInstanceState == null) {
                ArrayList<HashMap<String, String>> membersData = ChatDatabase.getInstance().getGroupMemberIdList(UserSession.compId, groupId, UserSession.userId);
                members = ChatDatabase.getInstance().getUsersById(membersData, UserSession.compId);
            } else if (savedInstanceState.containsKey("saveInstance_member_data")) {
                members = (ArrayList<HashMap<String, String>>) DataHolder.retrieve(savedInstanceState.getString("saveInstance_member_data"));
            }
            title = getString(R.string.group_modify);
            createButtonString = getString(R.string.common_modify);
        }

        if (createButtonText != null) {
            createButtonText.setText(createButtonString);
        }

        if (titleText != null) {
            titleText.setText(title);
        }

        // The adapter gets whichever list the mode produced: empty, restored or loaded from
        // ChatDatabase.
        memberAdapter = new UserListAdapter2(members, this);
        memberList.setAdapter(memberAdapter);
        memberList.setOnItemClickListener(this);

        TextView emptyView = findViewById(R.id.tv_nodata);
        // The no-data text is shown whenever the adapter reports no rows.
        memberList.setEmptyView(emptyView);
        addMemberButton = findViewById(R.id.btn_groupadd_useradd);
        addMemberButton.setOnClickListener(this);
        memberAdapter.setRemoveListener(memberClickListener);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The user id comes from the adapter row at the tapped position and opens that user's info
        // screen.
        String userId = memberAdapter.getUserIdAt(position);
        Intent intent = new Intent(this, EZTalkUserInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("UserID", userId);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null list is saved. onCreate reads it back through DataHolder.retrieve under
        // the same key.
        if (memberAdapter.getItems() != null) {
            outState.putString("saveInstance_member_data", DataHolder.store(memberAdapter.getItems()));
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        String text = charSequence.toString();
        // The count uses the full untrimmed length, so "Team A" shows 6 and spaces count toward
        // the 20-character limit.
        titleCountText.setText(String.valueOf(text.length()));
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
