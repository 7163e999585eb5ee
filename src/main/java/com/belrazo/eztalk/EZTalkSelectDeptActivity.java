/*
 * Lets the user browse a department tree and pick people, then either returns the picks to the
 * caller or opens a chat with them. Picks are kept in two maps keyed by UserID. selectedUsersMap
 * drives the checked rows and the selected-user strip. In "NO" mode, allUsersMap also holds the
 * caller's requestUsers, so getNewUsers can return only the users added on this screen. Every
 * change of tree level, check state or search result goes through refreshList, which reloads the
 * list, reapplies the selection and recomputes counts. The create button then checks group size
 * and connectivity and routes the result by roomType and fromGroup.
 */
package com.belrazo.eztalk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.DataHolder;
import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat.list.DeptListAdapter;
import app.chat.list.DeptNaviAdapter;
import app.chat.list.SelectedUserAdapter;
import app.security.Logger;
import app.socket.SocketCommon;

import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.customview.ConfirmDialog;
import com.belrazo.eztalk.customview.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own click, strip and editor listener, so onClick, removeUser, setEmptyState
 * and onEditorAction are called by the widgets wired up in initTopBar and initOrganView.
 */
public class EZTalkSelectDeptActivity extends BaseActivity implements View.OnClickListener, SelectedUserAdapter.SelectedUserListener, TextView.OnEditorActionListener {

    /**
     * VARIABLE contain log tag
     */
    private String logTag = "EZTalkSelectDeptActivity";

    /**
     * VARIABLE contain parameters
     */
    private String fromGroup = "NO";
    /**
     * Users currently checked, keyed by UserID, so a user added twice still appears once.
     * applySelection marks list rows from it, and getSelectedUsers builds the strip from its
     * values.
     */
    private HashMap<String, HashMap<String, String>> selectedUsersMap = new HashMap<>();
    /**
     * addUser writes here for users picked from search or restored, and in "NO" mode for the
     * caller's users too. Only in "NO" mode is it passed to toggleSelect and selectAll, and
     * getNewUsers subtracts requestUsers from it.
     */
    private HashMap<String, HashMap<String, String>> allUsersMap = new HashMap<>();
    /**
     * Users the caller already has. onCreate guarantees this is non-null after it runs, so later
     * size() calls need no null check.
     */
    private ArrayList<HashMap<String, String>> requestUsers = new ArrayList<>();

    /**
     * VARIABLE contain UIView
     */
    private LinearLayout organLayout;
    private LinearLayout organInfoLayout;
    /**
     * Horizontal strip of the selected users. Tapping an entry removes that user.
     */
    private HorizontalListView selectedUsersList;
    private TextView createView;
    /**
     * Shows the department path. Tapping an entry jumps to that level.
     */
    private HorizontalListView navigationList;
    private ListView deptListView;
    private LinearLayout checkAllLayout;
    private LinearLayout organBackLayout;
    private LinearLayout searchButton;
    private LinearLayout selectInfoLayout;
    private TextView selectCountView;
    private LinearLayout createLayout;
    private LinearLayout noDataLayout;
    private EditText searchEdit;

    /**
     * VARIABLE contain Adapter
     */
    private DeptListAdapter organAdapter;
    private SelectedUserAdapter selectedUserAdapter;
    private DeptNaviAdapter naviAdapter;

    private ImageView exitButton;
    private TextView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eztalk_seldept);

        // The shared department path is cleared both here and in onDestroy, so this screen starts and ends with it
        // empty.
        Multi_Dex.naviItems.clear();
        try {
            // getExtras() is null when the intent has no extras. The exception this raises is
            // caught below, so fromGroup then also falls back to "NO".
            if (getIntent().getExtras().getString("fromGroup") != null) {
                fromGroup = getIntent().getExtras().getString("fromGroup");
            } else {
                fromGroup = "NO";
            }
        } catch (Exception e) {
            fromGroup = "NO";
        }

        // On a fresh start the list comes from the launching intent. After recreation it is the
        // list onSaveInstanceState stored, which is the selected users, not the original request
        // list. In "NO" mode those are the users picked here: they are picked again, and the
        // request list comes back from its own key.
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null) {
                requestUsers = (ArrayList<HashMap<String, String>>) DataHolder.take(getIntent().getExtras().get("select_deptlist_request_users"));
            }
        } else {
            requestUsers = (ArrayList<HashMap<String, String>>) DataHolder.retrieve(savedInstanceState.getString("receiveUserListData"));
            if (fromGroup.equalsIgnoreCase("NO") && requestUsers != null) {
                for (HashMap<String, String> pickedUser : requestUsers) {
                    addUser(pickedUser, true);
                }
                requestUsers = (ArrayList<HashMap<String, String>>) DataHolder.retrieve(savedInstanceState.getString("requestUserListData"));
            }
        }

        // requestUsers is null here when neither source supplies a list. It then starts empty.
        if (requestUsers == null) {
            requestUsers = new ArrayList<>();
        }
        // In "NO" mode these users go only into allUsersMap, not selectedUsersMap, so getNewUsers
        // leaves them out. In other modes they go into selectedUsersMap and start out checked.
        if (requestUsers.size() > 0) {
            for (HashMap<String, String> requestUser : requestUsers) {
                addExistingUser(requestUser);
            }
        }

        // Both maps must be filled before this, because initOrganView ends with refreshSelection,
        // which applies selectedUsersMap to the first list it loads.
        initTopBar();
        initOrganView();
    }


    private void initTopBar()
    {
        createView = findViewById(R.id.tv_navi_create);

        createLayout = findViewById(R.id.ll_navi_create);
        if (createLayout != null) {
            // A tap on create is handled in onClick, in the ll_navi_create case.
            createLayout.setOnClickListener(this);
        }

        exitButton = findViewById(R.id.btn_userinfo_exit);

        if(exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The exit button does the same as the back key.
                    onBackPressed();
                }
            });
        }
    }

    /**
     * CREATE VIEW select organ
     * 조직선택 화면 설정
     */
    private void initOrganView() {
        organLayout = findViewById(R.id.include_organ_dept);
        organAdapter = new DeptListAdapter(this, true);

        if (organLayout != null) {
            deptListView = organLayout.findViewById(R.id.lv_organ_dept);
            noDataLayout = organLayout.findViewById(R.id.fl_nodata);
            searchButton = organLayout.findViewById(R.id.btn_search);
            selectedUsersList = organLayout.findViewById(R.id.lvh_organsel_selusers);
            navigationList = organLayout.findViewById(R.id.hsv_organ_navigation);
            searchView = organLayout.findViewById(R.id.tv_search);
            searchEdit = organLayout.findViewById(R.id.et_search);
            organBackLayout = organLayout.findViewById(R.id.ll_organ_back);
            organInfoLayout = organLayout.findViewById(R.id.ll_organ_info);
            selectInfoLayout = organLayout.findViewById(R.id.ll_organ_select_info);
            checkAllLayout = organLayout.findViewById(R.id.ll_organ_check_all);
            selectCountView = organLayout.findViewById(R.id.tv_organ_select_count);

            if (organInfoLayout != null) {
                organInfoLayout.setVisibility(View.GONE);
            }

            if (searchButton != null) {
                searchButton.setVisibility(View.VISIBLE);
                // Search taps go to onClick, in the btn_search case. onEditorAction also clicks
                // this button.
                searchButton.setOnClickListener(this);
            }

            naviAdapter = new DeptNaviAdapter(this);

            if (navigationList != null) {
                navigationList.setAdapter(naviAdapter);
                navigationList.setNestedScrollingEnabled(false);
            }

            // Jumps the tree to the tapped path level through onNaviClick.
            navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    onNaviClick(i);
                }
            });

            // Any path change reloads the list here, which is why the back and jump handlers do
            // not refresh it themselves.
            naviAdapter.setNaviChangeListener(new DeptNaviAdapter.NaviChangeListener() {
                @Override
                public void onNaviChanged() {
                    Logger.debug("NAVI BACK UPDATE");
                    refreshSelection();
                }
            });

            if (organBackLayout != null) {
                organBackLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (naviAdapter != null) {
                            // Goes up one level. The reload comes from the navi change listener
                            // above.
                            naviAdapter.popNavi();
                        }
                    }
                });
            }

            if (searchEdit != null)
                searchEdit.setOnEditorActionListener(this);
            if(deptListView != null)
            {
                // When the adapter has no rows, the no-data layout is shown in place of the list.
                if (noDataLayout != null)
                    deptListView.setEmptyView(noDataLayout);
                if(organAdapter != null)
                    deptListView.setAdapter(organAdapter);

                deptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (organAdapter != null) {
                            // When isUserAt is true the row is toggled as a selection, and the
                            // signed-in user's own row is never toggled. Any other row is opened
                            // and the list is reloaded.
                            if (organAdapter.isUserAt(position)) {
                                if (!organAdapter.getUserIdAt(position).equals(UserSession.userId)) {
                                    if (fromGroup.equalsIgnoreCase("NO")) {
                                        // allUsersMap is passed as well only in "NO" mode, which
                                        // is the only mode in which getNewUsers result is used.
                                        organAdapter.toggleSelect(position, selectedUsersMap, allUsersMap);
                                    } else {
                                        organAdapter.toggleSelect(position, selectedUsersMap);
                                    }

                                    // A toggle only updates the count, the check-all state and the
                                    // strip. The list itself is not reloaded.
                                    updateSelectCount();
                                }
                            } else {
                                organAdapter.openDept(position);
                                refreshSelection();
                            }
                        }
                    }
                });
            }

            if(selectedUsersList != null)
            {
                // Starts empty. updateSelectCount refills it from getSelectedUsers on every
                // refresh.
                selectedUserAdapter = new SelectedUserAdapter(new ArrayList<HashMap<String, String>>(), this);
                selectedUserAdapter.setListener(this);
                selectedUsersList.setAdapter(selectedUserAdapter);
                selectedUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The tapped position belongs to the strip adapter, not the department
                        // list.
                        removeUser(i);
                    }
                });
            }

            if (checkAllLayout != null) {
                checkAllLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the check-all state and applies it to every row at the current
                        // level through selectAll. It then reloads so the count and the strip
                        // match the new state.
                        boolean isChecked = !checkAllLayout.isSelected();
                        checkAllLayout.setSelected(isChecked);
                        if (organAdapter != null) {
                            if (fromGroup.equalsIgnoreCase("NO")) {
                                organAdapter.selectAll(isChecked, selectedUsersMap, allUsersMap);
                            } else {
                                organAdapter.selectAll(isChecked, selectedUsersMap);
                            }
                        }
                        refreshSelection();
                    }
                });
            }

            // First load of the list, with the users restored or passed in already marked as
            // selected.
            refreshSelection();
        }
    }

    /**
     * Records a user by the UserID in selectData. A map with no UserID, or an empty one, is
     * ignored. When newUser is true, the user goes into both maps: it counts as checked, and in
     * "NO" mode it counts as new unless it is also in requestUsers. When newUser is false, the
     * user is one the caller already has: in "NO" mode only allUsersMap gets it, otherwise only
     * selectedUsersMap. A repeated UserID replaces the earlier map.
     */
    public void addUser(HashMap<String, String> selectData, boolean newUser) {
        String userId = "";
        if (selectData.containsKey("UserID")) {
            userId = selectData.get("UserID");
        }

        if (!userId.isEmpty()) {
            if (newUser) {
                allUsersMap.put(userId, selectData);
                selectedUsersMap.put(userId, selectData);
            } else {
                if (fromGroup.equalsIgnoreCase("NO")) {
                    allUsersMap.put(userId, selectData);
                } else {
                    selectedUsersMap.put(userId, selectData);
                }
            }
        }
    }

    /**
     * Counts the rows at the current level, skipping rows that have an IsLeaf key and the
     * signed-in user's own row. It also counts how many of those rows have KEY_USER_SELECT set to
     * "true". Check-all lights only when there is at least one such row and all of them are
     * selected: 4 rows with 4 selected lights it, while 4 rows with 3 selected, or 0 rows, do not.
     * The number shown covers this level only, while the strip shows everyone in selectedUsersMap.
     */
    public void updateSelectCount() {
        int selectCount = 0;
        int dataCount = 0;
        for (HashMap<String, String> user : organAdapter.getItems()) {
            if (!user.containsKey("IsLeaf") && !user.get("UserID").equals(UserSession.userId)) {
                if ((user.containsKey("KEY_USER_SELECT") ? user.get("KEY_USER_SELECT") : "false").equals("true")) {
                    selectCount++;
                }
                dataCount++;
            }
        }

        if (checkAllLayout != null) {
            checkAllLayout.setSelected(dataCount != 0 && dataCount == selectCount);
        }

        if (selectCountView != null) {
            selectCountView.setText("" + selectCount);
        }

        if (selectedUserAdapter != null) {
            selectedUserAdapter.setUsers(getSelectedUsers());
        }
    }

    /**
     * The order of steps matters: loadOrgan replaces the rows, applySelection then marks them from
     * selectedUsersMap, and only after that can updateSelectCount count the checked rows.
     */
    public void refreshList(boolean isReload) {
        if (organAdapter != null) {
            if (naviAdapter != null) {
                naviAdapter.notifyDataSetChanged();
            }
            organAdapter.loadOrgan(isReload);
            organAdapter.applySelection(selectedUsersMap);
            updateSelectCount();

            // Estimated width of the navigation path, used to scroll it
            int width = 0;
            // For example, path titles "Sales" and "Team A" give (5*14+100)+(6*14+100) = 170+184 =
            // 354, and the path is scrolled to offset 354.
            for (int i = 0; i < organAdapter.getNaviList().size(); i++) {
                width += (organAdapter.getNaviList().get(i).title.length() * 14) + 100;
            }

            navigationList.scrollToOffset(width);
        }
    }

    /**
     * Returns the allUsersMap entries whose UserID is not in requestUsers, or all entries when
     * requestUsers is empty. With allUsersMap {A, B, C} and requestUsers [A], it returns B and C.
     * The order follows HashMap iteration, not the order in which users were picked.
     */
    public ArrayList<HashMap<String, String>> getNewUsers() {

        ArrayList<HashMap<String, String>> newUserList = new ArrayList<HashMap<String, String>>();

        for (Map.Entry<String, HashMap<String, String>> user : allUsersMap.entrySet()) {
            String userId = user.getKey();
            HashMap<String, String> userData = user.getValue();

            if (requestUsers.size() > 0) {
                boolean found = false;
                for (HashMap<String, String> requestUser : requestUsers) {
                    if (userId.equals(requestUser.get("UserID"))) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    newUserList.add(userData);
                }

            } else {
                newUserList.add(userData);
            }
        }

        return newUserList;
    }

    /**
     * Returns the values of selectedUsersMap in HashMap iteration order, so the strip does not
     * keep the order in which users were picked.
     */
    public ArrayList<HashMap<String, String>> getSelectedUsers() {
        ArrayList<HashMap<String, String>> newUserList = new ArrayList<HashMap<String, String>>();
        for (Map.Entry<String, HashMap<String, String>> user : selectedUsersMap.entrySet()) {
            newUserList.add(user.getValue());
        }
        return newUserList;
    }

    /**
     * Delegates the jump to the navi adapter. Any reload follows from its change listener.
     */
    public void onNaviClick(int index) {
        Logger.debug("onClickDeptNai");
        if (naviAdapter != null) {
            naviAdapter.navigateTo(index);
        }
    }

    /**
     * Called by SelectedUserAdapter through SelectedUserListener. It hides the strip when hasUsers
     * is false.
     */
    @Override
    public void setEmptyState(boolean hasUsers) {
        if (hasUsers) {
            selectedUsersList.setVisibility(View.VISIBLE);
        } else {
            selectedUsersList.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the user up by its position in the strip, removes that UserID from both maps, and then
     * reloads with isReload false, unlike the true that refreshSelection passes. The reload
     * reapplies selectedUsersMap to the list and rebuilds the strip.
     */
    @Override
    public void removeUser(int position) {
        Logger.debug("onBtnClickListener_UsersDel!");
        if (selectedUserAdapter != null) {
            HashMap<String, String> userData = selectedUserAdapter.getItem(position);
            String userId = userData.get("UserID");
            if (selectedUsersMap.containsKey(userId)) {
                selectedUsersMap.remove(userId);
            }

            if (allUsersMap.containsKey(userId)) {
                allUsersMap.remove(userId);
            }

            refreshList(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 201, the search started in onClick, is handled, and only when its result is
        // RESULT_OK. The picked user is added as new, so it goes into both maps, and then the list
        // is reloaded.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 201:
                    HashMap<String, String> userData = (HashMap<String, String>) DataHolder.take(data.getExtras().get("selectUserData"));
                    addUser(userData, true);
                    refreshSelection();
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.btn_search: {
                // A blank or whitespace-only keyword starts nothing.
                String keyword = searchEdit.getText().toString().trim();
                if (!keyword.isEmpty()) {
                    Intent intentUser = new Intent(EZTalkSelectDeptActivity.this, EZTalkUserListActivity.class);
                    intentUser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentUser.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intentUser.putExtra("userListMode", 2);
                    intentUser.putExtra("userListSearchValue", DataHolder.store(keyword));
                    // Request code 201 is what links the picked user back to onActivityResult.
                    startActivityForResult(intentUser, 201);
                }
                break;
            }
            case R.id.ll_navi_create:

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // By default the strip's users are returned. In "NO" mode only the users not in
                // requestUsers are returned.
                ArrayList<HashMap<String, String>> returnUserList = selectedUserAdapter.getUsers();
                Logger.debug("CREATE ROOM" + " : " + returnUserList.size() + " | " + fromGroup + " | " + allUsersMap.size());
                Logger.debug("requestUserList" + " : " + requestUsers.size());
                if (fromGroup.equalsIgnoreCase("NO")) {
                    returnUserList = getNewUsers();
                }

                Logger.debug("CREATE ROOM" + " : " + returnUserList.size() + " | " + fromGroup);

                // This comparison is case-sensitive, so the block runs only when fromGroup is
                // exactly "NO".
                if ("NO".equals(fromGroup)) {

                    String userMaxValue = "300";

                    // The limit counts the caller's users plus the new ones. For example, 250
                    // request users plus 60 new users make 310, which is over 300, so a dialog
                    // shows and the screen stays open.
                    if ((returnUserList.size() + requestUsers.size()) > Integer.parseInt(userMaxValue)) {
                        final ConfirmDialog dialog = new ConfirmDialog(EZTalkSelectDeptActivity.this);
                        dialog.setContent(String.format(getString(R.string.room_user_max_error), userMaxValue));
                        dialog.setOkText(R.string.common_ok);
                        dialog.setOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return;
                    } else if (returnUserList.size() == 0) {
                        // When there are no new users, the screen closes without calling
                        // setResult.
                        finish();
                        return;
                    }
                }

                // If the socket is not running or there is no network, a dialog that cannot be
                // cancelled is shown and nothing is returned.
                if (!SocketCommon.running || !ChatCommonHelper.isNetworkConnected(EZTalkSelectDeptActivity.this)) {
                    final ConfirmDialog dialog = new ConfirmDialog(EZTalkSelectDeptActivity.this);
                    dialog.setContent(R.string.common_not_network);
                    dialog.setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setDialogCancelable(false);
                    dialog.show();
                    return;
                }

                DataHolder.store(returnUserList);
                // The list travels as the key that DataHolder.store returns, not as the list
                // itself.
                intent.putExtra("select_deptlist_request_users", DataHolder.store(returnUserList));
                intent.putExtra("FROMGROUP", fromGroup);
                // roomType comes from the launching intent and is -1 when it is absent.
                int intentData = getIntent().getIntExtra("roomType", -1);
                if (intentData != -1) {
                    Logger.debug("pRoomType : " + intentData);
                    Logger.debug("returnUserList [" + returnUserList.size() + "]" + returnUserList);

                    // If roomType is given but there are no users, nothing happens and the screen
                    // stays open.
                    if (returnUserList.size() != 0) {
                        intent.setClass(EZTalkSelectDeptActivity.this, EZTalkChatMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        switch (intentData) {
                            case 0:
                                // A single user goes back to the caller as a result. Two or more
                                // users open a group chat.
                                if (returnUserList.size() == 1) {
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    // In "NO" mode the chat gets requestUsers plus the returned
                                    // users, otherwise only the returned users. For example,
                                    // request users [A] and new users [B, C] give [A, B, C].
                                    ArrayList<HashMap<String, String>> ChatRoomRequestUserList;

                                    if (fromGroup.equalsIgnoreCase("NO"))
                                        ChatRoomRequestUserList = new ArrayList<>(requestUsers);
                                    else
                                        ChatRoomRequestUserList = new ArrayList<>();

                                    ChatRoomRequestUserList.addAll(returnUserList);

                                    intent.putExtra("roomType", 2);
                                    intent.putExtra("chatMode", 1);
                                    intent.putExtra("chatRoomUsers", DataHolder.store(ChatRoomRequestUserList));

                                    ChatCommonHelper.returnOrOpenChat(this, intent, true);
                                }
                                break;
                            // Same as the multi-user branch of case 0, but without the single-user
                            // shortcut.
                            case 1: {
                                ArrayList<HashMap<String, String>> ChatRoomRequestUserList;

                                if (fromGroup.equalsIgnoreCase("NO"))
                                    ChatRoomRequestUserList = new ArrayList<>(requestUsers);
                                else
                                    ChatRoomRequestUserList = new ArrayList<>();

                                ChatRoomRequestUserList.addAll(returnUserList);

                                intent.putExtra("roomType", 2);
                                intent.putExtra("chatMode", 1);
                                intent.putExtra("chatRoomUsers", DataHolder.store(ChatRoomRequestUserList));

                                ChatCommonHelper.returnOrOpenChat(this, intent, true);
                                break;
                            }
                            // Returns the list without opening a chat. roomType values other than
                            // 0 to 3 do nothing.
                            case 2:
                            case 3:
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                        }
                    }
                } else {
                    // Without a roomType, "TRUE" always returns the list, even when it is empty.
                    // Other modes return a single user as a result, pass two or more to
                    // returnOrOpenChat, and do nothing when there are none.
                    if ("TRUE".equals(fromGroup)) {
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        if (returnUserList.size() == 1) {
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (returnUserList.size() > 1){
                            ChatCommonHelper.returnOrOpenChat(this, intent, true);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(logTag + "onDestory()");
        Multi_Dex.naviItems.clear();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(logTag + "onPause()");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.debug(logTag + " onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        // The selected users are stored under the key onCreate reads back as requestUsers after
        // recreation, and the request list under its own key for "NO" mode.
        savedInstanceState.putString("receiveUserListData", DataHolder.store(selectedUserAdapter.getUsers()));
        savedInstanceState.putString("requestUserListData", DataHolder.store(requestUsers));
    }

    /**
     * Adds a user the caller already has, by calling addUser with newUser set to false.
     */
    public void addExistingUser(HashMap<String, String> selectData) {
        addUser(selectData, false);
    }

    /**
     * Full reload. Only removeUser calls refreshList with false.
     */
    public void refreshSelection() {
        refreshList(true);
    }

    /**
     * The keyboard's search action clicks the search button, so it runs the same code as onClick.
     * Only that action returns true, so other actions keep their default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean success = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                searchButton.callOnClick();
                success = true;
                break;
        }

        return success;
    }
}
