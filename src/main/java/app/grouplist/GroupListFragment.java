/*
 * Shows the user's groups and their members in an expandable list, fed by the room and
 * search-result lists held in RoomDataStore, which are turned into string maps for
 * UserGroupAdapter. GroupAsyncTask drives each refresh. It first draws the cached data, then syncs
 * groups and members in the background (forced while GroupService.syncing is set), then redraws
 * and clears that flag. A broadcast receiver, resume callbacks, successful child activities and a
 * finished group removal all start that task. Typing in the search field swaps the list for
 * filtered search results. Tapping or long-pressing groups leads to editing, removing or chatting,
 * and openChatRoom picks the chat screen from the member count.
 */
package app.grouplist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belrazo.eztalk.EZTalkChatMainActivity;
import com.belrazo.eztalk.EZTalkGroupControlActivity;
import com.belrazo.eztalk.EZTalkRoomSettingActivity;
import com.belrazo.eztalk.EZTalkUserInfoActivity;
import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.customview.ConfirmDialog;

import app.chat.common.AppLog;
import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat.common.ValueCallback;
import app.chat.list.UserGroupAdapter;
import app.chat.DataHolder;
import app.chat2.GroupInfo;
import app.chat2.RoomDataStore;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.chat2.DetailUserInfo;
import app.data.GroupMemberService;
import app.data.GroupService;
import app.db.ChatDatabase;
import app.security.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Listens to its own list for group clicks, child clicks, group expansion and long presses. It
 * also receives chat and modify button events from the adapter through GroupActionListener, and
 * page pause and resume events from its host through FragmentLifecycleListener.
 */
public class GroupListFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener, UserGroupAdapter.GroupActionListener, ExpandableListView.OnGroupClickListener, FragmentLifecycleListener, AdapterView.OnItemLongClickListener {

    private Context    context;
    /**
     * Used as the tag for page-entry and exception logs. onActivityCreated appends it to its debug
     * text with no separator.
     */
    private String     TAG                 = "EZTalkGroupListFragment";

    private ExpandableListView groupListView;
    private UserGroupAdapter groupAdapter;
    private RelativeLayout   noDataLayout;
    private Button   createGroupButton;

    private RelativeLayout profileLayout;
    private LinearLayout   searchParent;
    private EditText           searchInput;
    private GroupListReceiver  groupReceiver;
    private boolean loadFirst = true;
    /**
     * Holds the task that was started most recently. Each GroupAsyncTask constructor reads it to
     * decide whether to run and writes itself here when it does run.
     */
    public  GroupAsyncTask asyncTask;
    /**
     * Created in onCreateView and used only by GroupAsyncTask.refreshData, which asks it for group
     * info before asking groupDataLoader for the members.
     */
    private GroupService       groupSyncer;
    private GroupMemberService groupDataLoader;
    private ChatDatabase localDb;

    /**
     * The favorite group key taken from GroupService in onCreateView. onGroupClick and
     * onItemLongClick compare group titles against it to leave that group alone.
     */
    private String myGroupTitle;
    /**
     * Toggled from the search menu item. While it is true, getGroupList leaves the list and
     * empty-view visibility as they are.
     */
    private boolean searchVisible = false;

    /**
     * Set only in openChatRoom, when a new room with the user alone as its member is being
     * created.
     */
    HashMap<String, String> oneToOneUser;
    HashMap<String, Integer> groupIndexMap = new HashMap<>();

    //region Group services
    private ArrayList<HashMap<String, String>> getGroupUsers(String groupId) {
        // Builds the child rows of one group for search mode. The profile pseudo-group yields one
        // row built from UserSession. Any other id yields one row per member of the matching
        // search result, and an id with no match yields an empty list.
        ArrayList<HashMap<String, String>> groupUsers = new ArrayList<>();
        // The profile group is not kept in the search results, so its single row is built directly
        // from the session fields.
        if (groupId != null && groupId.equals("CODE_MY_PROFILE")) {
            HashMap<String, String> row = new HashMap<>();
            row.put("OwnerID", UserSession.userId);
            row.put("GroupID", "CODE_MY_PROFILE");
            row.put("UserID", UserSession.userId);
            row.put("DisplayName", UserSession.displayName);
            row.put("ImgPath_s", UserSession.imgPathSmall);
            row.put("ImgPath", UserSession.imgPath);
            row.put("Position", UserSession.position);
            row.put("DeptName", UserSession.deptName);
            row.put("Profile", UserSession.profile);
            groupUsers.add(row);

        } else {
            // Looks the id up among the filtered search results, not among all rooms, so only
            // groups that passed the last filterRooms call have children here.
            GroupInfo keyRoom = RoomDataStore.getInstance().findSearchResultByGroupId(groupId);
            if (keyRoom != null) {
                for (DetailUserInfo userInfo : keyRoom.members) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("OwnerID", userInfo.owner_id_);
                    row.put("GroupID", userInfo.group_id_);
                    row.put("UserID", userInfo.user_id_);
                    row.put("DisplayName", userInfo.name_);
                    row.put("ImgPath_s", userInfo.profile_image_s_);
                    row.put("ImgPath", userInfo.profile_image_);
                    row.put("Position", userInfo.position_);
                    row.put("DeptName", userInfo.dept_name_);
                    row.put("Profile", userInfo.message_);
                    // Marks the member object itself as a favorite, not the row map. This happens
                    // for every member of the group whose title equals the session's favorite key.
                    if (keyRoom.title.equals(UserSession.favoriteKey)) userInfo.setFavorite(true);
                    groupUsers.add(row);
                }
            }
        }

        return groupUsers;
    }

    /**
     * Builds the group headers for search mode from the current search results. It skips the
     * profile pseudo-group and any group whose updateCount() is 0. For example, results holding
     * the profile group, group A with 3 members and group B with 0 give one header, for A.
     */
    private ArrayList<HashMap<String, String>> getGroupSummaries() {
        ArrayList<HashMap<String, String>> groups   = new ArrayList<>();
        ArrayList<GroupInfo>               roomList = RoomDataStore.getInstance().getSearchResults();
        for (GroupInfo keyRoom : roomList) {
            // updateCount() runs here before keyRoom.count is read into GroupCount below.
            if (keyRoom != null && !keyRoom.group_id.equals("CODE_MY_PROFILE") && keyRoom.updateCount() > 0) {
                HashMap<String, String> group = new HashMap<>();
                group.put("GroupUserID", keyRoom.user_id);
                group.put("GroupID", keyRoom.group_id);
                group.put("GroupTitle", keyRoom.title);
                group.put("GroupCount", keyRoom.count);
                group.put("CompID", keyRoom.companyId);
                groups.add(group);
            }
        }

        return groups;
    }

    /**
     * Like getGroupUsers, but it looks the group up in the full room list and also copies status2
     * into each row. This is the member source for the normal, non-search list.
     */
    private ArrayList<HashMap<String, String>> getGroupMembers(ArrayList<HashMap<String, String>> groups, String groupId, int groupPosition) {
        ArrayList<HashMap<String, String>> users = new ArrayList<>();

        if (groupId != null && groupId.equals("CODE_MY_PROFILE")) {
            HashMap<String, String> row = new HashMap<>();
            row.put("OwnerID", UserSession.userId);
            row.put("GroupID", "CODE_MY_PROFILE");
            row.put("UserID", UserSession.userId);
            row.put("DisplayName", UserSession.displayName);
            row.put("ImgPath_s", UserSession.imgPathSmall);
            row.put("ImgPath", UserSession.imgPath);
            row.put("Position", UserSession.position);
            row.put("DeptName", UserSession.deptName);
            row.put("Profile", UserSession.profile);
            row.put("status2", UserSession.status2);
            users.add(row);

        } else {
            // Searches all rooms, so any group listed by getGroupList can be found here whatever
            // the last search filter was.
            GroupInfo keyRoom = RoomDataStore.getInstance().findRoomByGroupId(groupId);
            if (keyRoom != null) {
                for (DetailUserInfo userInfo : keyRoom.members) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("OwnerID", userInfo.owner_id_);
                    row.put("GroupID", userInfo.group_id_);
                    row.put("UserID", userInfo.user_id_);
                    row.put("DisplayName", userInfo.name_);
                    row.put("ImgPath_s", userInfo.profile_image_s_);
                    row.put("ImgPath", userInfo.profile_image_);
                    row.put("Position", userInfo.position_);
                    row.put("DeptName", userInfo.dept_name_);
                    row.put("Profile", userInfo.message_);
                    row.put("status2", userInfo.status2);
                    if (keyRoom.title.equals(UserSession.favoriteKey)) userInfo.setFavorite(true);
                    users.add(row);
                }
            }
        }

        return users;
    }

    /**
     * Builds the group headers for the normal list from every room. The favorite group is always
     * listed and forced expanded, even with no members. The profile pseudo-group is only marked
     * expanded and never listed. Any other group is listed only if its updateCount() is above 0.
     */
    private ArrayList<HashMap<String, String>> getGroupList(ArrayList<HashMap<String, String>> groupList) {
        ArrayList<GroupInfo>               roomList       = RoomDataStore.getInstance().getRooms();
        ArrayList<HashMap<String, String>> adapterGroups  = new ArrayList<>();
        // Stays true unless some listed group has members. For example, a favorite group with 0
        // members and no other groups gives one header, but the flag stays true, so the list is
        // hidden behind the no-data layout.
        boolean                            groupEmptyFlag = true;
        for (GroupInfo keyRoom : roomList) {
            if (keyRoom != null) {
                String keyRoomTitle = keyRoom.title;
                String selectGroup  = keyRoom.group_id;
                if (selectGroup.equals("CODE_MY_PROFILE") || keyRoomTitle.equals(UserSession.favoriteKey)) {
                    if (keyRoomTitle.equals(UserSession.favoriteKey)) {
                        HashMap<String, String> group         = new HashMap<>();
                        int                     memberCount = keyRoom.updateCount();
                        Logger.debug("GROUP CNT : " + memberCount);
                        // An empty favorite group does not count toward a non-empty list. Only its
                        // member count clears the flag.
                        if (memberCount > 0) groupEmptyFlag = false;
                        // The favorite group is always marked expanded, so drawList and the search
                        // watcher expand it on every redraw. onGroupClick also refuses to toggle
                        // it.
                        keyRoom.setExpanded(true);
                        group.put("GroupUserID", keyRoom.user_id);
                        group.put("GroupID", keyRoom.group_id);
                        group.put("GroupTitle", keyRoom.title);
                        group.put("GroupCount", keyRoom.count);
                        group.put("CompID", keyRoom.companyId);
                        adapterGroups.add(group);
                    } else if (selectGroup.equals("CODE_MY_PROFILE")) {
                        keyRoom.setExpanded(true);
                    }
                } else {
                    // Groups whose count is 0 are dropped entirely, so they never get a header or
                    // a position in the adapter.
                    if (keyRoom.updateCount() > 0) {
                        HashMap<String, String> group = new HashMap<>();
                        group.put("GroupUserID", keyRoom.user_id);
                        group.put("GroupID", keyRoom.group_id);
                        group.put("GroupTitle", keyRoom.title);
                        group.put("GroupCount", keyRoom.count);
                        group.put("CompID", keyRoom.companyId);
                        adapterGroups.add(group);
                        if (groupEmptyFlag) groupEmptyFlag = false;
                    }
                }
            }
        }

        // In search mode the empty state is not touched, so the list and the no-data layout keep
        // whatever visibility the last normal redraw gave them.
        if(!searchVisible) setEmptyState(groupEmptyFlag);

        Logger.debug("RESULT GROUP DATA [" + adapterGroups.size() + "] : " + adapterGroups + " | " + groupEmptyFlag);
        return adapterGroups;
    }
    //endregion

    private void startGroupChat(int position) {
        // Here position is a group position. The members come from the adapter's children for that
        // group, which loadGroups or the search watcher filled in.
        if (groupAdapter != null) {
            ArrayList<HashMap<String, String>> membersArr = groupAdapter.getChildrenAt(position);
            // When the adapter has no children for this group yet, GroupMemberService loads the
            // members of all groups from the local store on the calling thread, and this group's
            // are taken from them.
            if(membersArr.size() == 0) {
                GroupMemberService groupService = new GroupMemberService(getActivity(), UserSession.userId, UserSession.compId, UserSession.loginName);
                groupService.getGroupMembers(UserSession.userId, UserSession.compId, ChatCommonHelper.getUserLanguage(context), false, localDb);
                // After the load, the rows are read again from the room store by this group's id,
                // so the list no longer depends on what the adapter held.
                membersArr = getGroupMembers(null, groupAdapter.getGroupIdAt(position), position);
            }

            openChatRoom(membersArr);
        }
    }

    private void openUserInfo(String userId) {
        Intent intent = new Intent(getActivity(), EZTalkUserInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("UserID", userId);
        startActivityForResult(intent, 100);

    }

    /**
     * Picks the chat screen from the member count. A null or empty list does nothing and 300 or
     * more members shows a limit dialog. One member who is the user opens the user's own room, one
     * other member opens a one-to-one room, and more than one member goes through room settings.
     */
    private void openChatRoom(ArrayList<HashMap<String, String>> chatMembers) {
        if (chatMembers != null && chatMembers.size() > 0) {
            // The limit is inclusive. 300 members shows the dialog and returns, while 299 members
            // go on to the group room path.
            if (chatMembers.size() >= Integer.parseInt("300")) {
                final ConfirmDialog dialog = new ConfirmDialog(context);
                // The same "300" fills the placeholder of the limit message, so the shown number
                // matches the threshold used above.
                dialog.setContent(String.format(getString(R.string.room_user_max_error), "300"));
                dialog.setOkText(R.string.common_ok);
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
            } else if (chatMembers.size() == 1) {
                // The user's own id is compared ignoring case, so ids that differ only in letter
                // case still count as the user talking to themself.
                if (chatMembers.get(0).get("UserID").equalsIgnoreCase(UserSession.userId)) {
                    Intent intent = new Intent(getActivity(), EZTalkChatMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // An existing room of the user alone is reused. Otherwise the else branch sets
                    // up a new one.
                    RoomInfo singleRoom = RoomManager.getInstance().getSingleRoom();
                    if (singleRoom != null) {
                        try {
                            Logger.debug("\ub0b4\uac8c\uc4f4\ubc29\uc774 \uc874\uc7ac");
                            String roomId = singleRoom.roomId;
                            String startId = Long.toString(singleRoom.startMseq);
                            String roomType = Integer.toString(singleRoom.roomType);

                            ChatCommonHelper.getPrefInt(getContext(), "badge_count", 0);

                            // Room extras are added only when all three strings are non-empty. If
                            // the room id is empty, the chat activity starts with no chatMode or
                            // room extras at all.
                            if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(startId) && !TextUtils.isEmpty(roomType)) {
                                Logger.debug("selRoomID : " + roomId + " | selRoomStartID : " + startId + " | selRoomType : " + roomType);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                intent.putExtra("roomType", 0);
                                intent.putExtra("chatMode", 2);
                                intent.putExtra("chatRoomId", roomId);
                                intent.putExtra("chatStartID", startId);
                                // This put replaces the roomType of 0 set a few lines above, so
                                // the activity receives the stored room's own type.
                                intent.putExtra("roomType", Integer.parseInt(roomType));
                            }
                        } catch (Exception e) {
                            // Any failure while reading the room is logged, and the intent is
                            // still started below with whatever extras were added before the
                            // failure.
                            AppLog.logException(e, TAG, "btn_userinfo_onebychat");
                        }
                    } else {
                        // Every path that creates a new room sets Multi_Dex.creatingRoom before
                        // the chat screen starts. The existing-room paths do not set it.
                        Multi_Dex.creatingRoom = true;
                        // The user's own entry from Multi_Dex.userInfoCache becomes the only member of
                        // the new room. The map is kept in oneToOneUser.
                        oneToOneUser = Multi_Dex.userInfoCache.get(UserSession.userId).toMap();
                        intent.putExtra("roomType", 0);
                        intent.putExtra("chatMode", 1);

                        ArrayList<HashMap<String, String>> users = new ArrayList<>();
                        users.add(oneToOneUser);

                        // The member list is not put into the intent directly. It is passed to
                        // DataHolder.store, and the value that call returns is what travels in the
                        // extra.
                        intent.putExtra("chatRoomUsers", DataHolder.store(users));
                    }

                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), EZTalkChatMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Type 1 marks a one-to-one room with another user, as against 0 for the
                    // user's own room and 2 for group rooms.
                    intent.putExtra("roomType", 1);

                    // An existing one-to-one room is found by the other member's id. Only when
                    // none exists is a new room requested with chatMode 1.
                    RoomInfo roomInfo = RoomManager.getInstance().findRoomBySingleMemberId(chatMembers.get(0).get("UserID"));
                    if (roomInfo == null) {
                        Multi_Dex.creatingRoom = true;
                        Logger.debug("1:1 \ub300\ud654 \uc0c8\ub85c\ub9cc\ub4ec");
                        intent.putExtra("chatMode", 1);
                        intent.putExtra("chatRoomUsers", DataHolder.store(chatMembers));
                    } else {
                        Logger.debug("1:1 \ub300\ud654 \uae30\uc874\ubc29");
                        intent.putExtra("chatMode", 2);
                        intent.putExtra("chatRoomId", roomInfo.roomId);
                        intent.putExtra("chatStartID", String.valueOf(roomInfo.startMseq));
                        // Only the existing-room path passes the room's highest message sequence
                        // along with its start sequence.
                        intent.putExtra("maxseq", String.valueOf(roomInfo.roomMaxMseq));
                    }

                    startActivity(intent);
                }
            } else if (chatMembers.size() > 1) {
                Multi_Dex.creatingRoom = true;
                // Rooms with several members are not opened directly. The room settings screen
                // receives the members with chatMode 1 and roomType 2 and is started through
                // ChatCommonHelper.returnOrOpenChat.
                Intent intent = new Intent(getActivity(), EZTalkRoomSettingActivity.class);
                intent.putExtra("chatMode", 1);
                intent.putExtra("roomType", 2);
                intent.putExtra("chatRoomUsers", DataHolder.store(chatMembers));
                ChatCommonHelper.returnOrOpenChat(getActivity(), intent, false);
            }
        }
    }

    /**
     * The group id is sent as is to both the server and the local delete.
     */
    private void confirmRemoveGroup(final String groupId) {
        // Asks for confirmation, then deletes the group on the server. If the server reports 200
        // through onProgress, the group is deleted from the local database. onResult does nothing,
        // so onProgress alone decides the outcome.
        ConfirmDialog dialog = new ConfirmDialog(getActivity());

        dialog.setOkText(getString(R.string.common_yes));
        dialog.setCancelText(getString(R.string.common_no));
        dialog.setContent(R.string.group_confirm_remove);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                GroupService groups = new GroupService(getActivity(), UserSession.userId, UserSession.compId, UserSession.loginName);
                groups.deleteGroup(UserSession.userId, groupId, UserSession.compId, new ValueCallback() {

                    @Override
                    public void onResult(Object v) {

                    }

                    @Override
                    public void onProgress(int progress) {
                        // Only a progress value of 200 counts as server success. Any other value
                        // shows the data error dialog and leaves the local database untouched.
                        if (progress == 200) {
                            // The local delete uses the same user, group and company ids as the
                            // server call. If it returns false, the group is left as it was and
                            // the removal error dialog is shown.
                            if (localDb.deleteGroup(UserSession.userId, groupId, UserSession.compId)) {
                                // notify the user that the group was removed
                                final ConfirmDialog doneDialog = new ConfirmDialog(getActivity());
                                doneDialog.setContent(R.string.group_remove);

                                View.OnClickListener okClick = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        doneDialog.dismiss();
                                    }
                                };
                                // The dismiss listener also runs when the OK button dismisses the
                                // dialog. Closing the dialog either way therefore forces a sync
                                // and starts a refresh task.
                                DialogInterface.OnDismissListener dismiss = new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // force update on next refresh
                                        GroupService.syncing = true;
                                        // Constructing the task is enough to start it. If another
                                        // refresh is still running, this one only logs.
                                        new GroupAsyncTask(getActivity());
                                    }
                                };

                                doneDialog.setOkListener(okClick);
                                doneDialog.setOnDismissListener(dismiss);
                                doneDialog.show();
                            } else {
                                // Neither error dialog gets a listener here, so closing one
                                // triggers no refresh.
                                final ConfirmDialog doneDialog = new ConfirmDialog(getActivity());
                                doneDialog.setContent(R.string.group_remove_error);
                                doneDialog.show();
                            }

                        } else {
                            final ConfirmDialog doneDialog = new ConfirmDialog(getActivity());
                            doneDialog.setContent(R.string.group_remove_data_error);
                            doneDialog.show();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Opens the group editor in mode 2 with the group's id and title. Request code 100 brings a
     * RESULT_OK back to onActivityResult, which refreshes the list.
     */
    private void openGroupControl(String groupId, String groupTitle) {
        Intent intent = new Intent(getActivity(), EZTalkGroupControlActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("InentlMode", 2);
        intent.putExtra("GroupID", groupId);
        intent.putExtra("GroupTitle", groupTitle);
        startActivityForResult(intent, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logPageEntry(TAG, "onCreateView");
        // The steps run in order: services and adapter, list listeners, search bar state, profile
        // header, search watcher, then the broadcast receiver. The adapter starts empty and is
        // filled by the first GroupAsyncTask, which onResumeFragment starts.
        View view = inflater.inflate(R.layout.fragment_group, container, false);

        this.context = getContext();
        setHasOptionsMenu(true);
        this.localDb = ChatDatabase.getInstance();
        this.groupSyncer = new GroupService(context, UserSession.userId, UserSession.compId, UserSession.loginName);
        this.groupDataLoader = new GroupMemberService(getActivity(), UserSession.userId, UserSession.compId, UserSession.loginName);

        // Read once per view creation. A later change of the favorite key is seen only after the
        // view is created again.
        this.myGroupTitle = GroupService.getFavoriteGroupKey();

        this.groupListView = view.findViewById(R.id.elv_groupList);

        this.groupAdapter = new UserGroupAdapter(view.getContext(), new ArrayList<HashMap<String, String>>());
        this.groupAdapter.setActionListener(this);
        this.groupListView.setAdapter(groupAdapter);

        this.noDataLayout = view.findViewById(R.id.ll_nodata);

        this.createGroupButton = view.findViewById(R.id.btn_create_group);
        // The create button is optional in the layout. When it is missing, groups can still be
        // created from the action bar item.
        if(this.createGroupButton != null) {
            this.createGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCreateGroup();
                }
            });
        }


        this.groupListView.setOnGroupExpandListener(this);
        this.groupListView.setOnGroupClickListener(this);
        this.groupListView.setOnChildClickListener(this);
        this.groupListView.setOnItemLongClickListener(this);

        this.profileLayout = view.findViewById(R.id.profile_parent);
        this.searchParent = view.findViewById(R.id.search_parent);
        // searchInput is still null at this point, so updateSearchBarVisibility only sets the
        // bar's visibility and skips clearing the text.
        updateSearchBarVisibility();

        initProfileView();

        this.searchInput = view.findViewById(R.id.et_search);
        searchInput.setSingleLine();
        // Rebuilds the headers and children after every edit. A query switches to the filtered
        // search results, and an empty query rebuilds the normal list from all rooms.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable aes) {
                // The query is lowercased with the default locale before filterRooms receives it.
                String                             query   = searchInput.getText().toString().toLowerCase(Locale.getDefault());
                ArrayList<HashMap<String, String>> groups  = new ArrayList<>();
                try {
                    query = query.trim().replaceAll("(^\\p{Z}+|\\p{Z}+$)", "");
                    // Search mode also needs the field to have focus. Text cleared or set by code
                    // while the field is unfocused falls back to the normal list.
                    boolean isSearching = !query.isEmpty() && searchInput.isFocused();
                    if (isSearching) {
                        // filterRooms updates the store's search results, which getGroupSummaries
                        // and getGroupUsers then read. This call must come before both of them.
                        RoomDataStore.getInstance().filterRooms(query);
                        groups = getGroupSummaries();
                        // Tells the adapter to hide the per-group action buttons while results are
                        // filtered. They come back when the normal list is rebuilt.
                        groupAdapter.hideGroupActions = true;
                    } else {
                        groups = getGroupList(null);
                        groupAdapter.hideGroupActions = false;
                    }

                    groupAdapter.setGroups(groups);

                    // Positions whose id has no room are left alone. In search mode every matching
                    // group is expanded, while in normal mode only groups whose stored flag is set
                    // are expanded.
                    for (int i = 0; i < groupListView.getCount(); i++) {
                        String groupId = groupAdapter.getGroupIdAt(i);
                        if(groupId != null) {
                            GroupInfo keyRoom = RoomDataStore.getInstance().findRoomByGroupId(groupId);
                            if (keyRoom != null) {
                                if (isSearching) {
                                    groupListView.expandGroup(i);
                                } else if (keyRoom.isExpanded()) {
                                    groupListView.expandGroup(i);
                                }
                            }
                        }
                    }

                    // The child lists are set by position, so index i must match the order of the
                    // headers that setGroups has just received.
                    if (groups.size() > 0) {
                        for (int i = 0; i < groups.size(); i++) {
                            HashMap<String, String> group         = groups.get(i);
                            // In search mode members come from the search results, otherwise from the
                            // rooms, which also supply status2.
                            ArrayList<HashMap<String, String>> groupUsers = isSearching ? getGroupUsers(group.get("GroupID")) : getGroupMembers(null, group.get("GroupID"), i);
                            groupAdapter.setChildren(i, groupUsers);
                        }
                    }

                } catch (Exception ignored) {

                }

            }

            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2) {

            }
        });

        // GROUP_LIST_REFRESH forces a sync and a redraw. CODE_MY_PROFILE redraws the profile
        // header and then refreshes the list.
        this.groupReceiver = new GroupListReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("GROUP_LIST_REFRESH");
        filter.addAction("CODE_MY_PROFILE");
        // Registered with getActivity(); onDestroyView unregisters it with the same getActivity(), and
        // any failure there is only logged. Not exported: only this app sends these actions.
        getActivity().registerReceiver(groupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The receiver is unregistered after the superclass call. A failure, such as the receiver
        // not being registered, is logged and does not stop the view from being destroyed.
        super.onDestroyView();

        try {
            if (groupReceiver != null) {
                getActivity().unregisterReceiver(groupReceiver);
            }
        } catch (Exception e) {
            AppLog.logException(e, TAG, "");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        // Handles three action bar items: adding a group, toggling the search bar and opening the
        // companion app. Any other item returns false so other handlers can take it.
        int itemId = menu.getItemId();

        if (itemId == R.id.actionbar_group_add) {
            openCreateGroup();
            return true;

        } else if (itemId == R.id.actionbar_search) {
            // Without a search bar in the layout the item does nothing, but it still reports the
            // click as handled. The icon follows the new state, and hiding the bar clears the
            // query.
            if (searchParent != null) {
                this.searchVisible = !searchVisible;
                menu.setIcon(ContextCompat.getDrawable(context, searchVisible ? R.drawable.n_btn_search_on : R.drawable.n_btn_search));
                updateSearchBarVisibility();
            }
            return true;

        } else if (itemId == R.id.btn_cloudgroupware) {
            // If a launcher entry exists for the companion package, it is started in a new task.
            // Otherwise the store's details page for that package is opened through the market:
            // scheme.
            boolean hasApp = ChatCommonHelper.hasLauncherPackage("com.belrazo.cloudgroupware", getActivity());
            Logger.debug("getApp : " + hasApp);
            if (hasApp) {
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.belrazo.cloudgroupware");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);

            } else {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrazo.cloudgroupware"));
                startActivity(goToMarket);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onPauseFragment() {
        if (getActivity() != null) {
            // Hides the soft keyboard opened for the search field. Any exception, including one
            // from a field that was never bound, is only logged.
            try {
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            } catch (Exception e) {
                AppLog.logException(e, TAG, "onPauseFragment");
            }
        }
    }

    @Override
    public void onResumeFragment() {
        Logger.debug("TalkGroupFragment f> onResumeFragment");
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
            if(searchInput != null) searchInput.setHint(getResources().getString(R.string.common_search));

            try {
                // Text is cleared only when some is present, so an empty field does not fire the
                // search watcher again.
                if(searchInput != null && !searchInput.getText().toString().toLowerCase(Locale.getDefault()).isEmpty())
                    searchInput.setText("");

                // Starts a refresh unless one is already running. Its onPreExecute draws cached
                // data at once and onPostExecute redraws after the sync.
                new GroupAsyncTask(getActivity());

            } catch (Exception e) {
                AppLog.logException(e, TAG, "", "", "run");
            }

            // The search bar is always closed on resume, and the menu icon is redrawn by
            // invalidateOptionsMenu above.
            this.searchVisible = false;
            updateSearchBarVisibility();


        }


    }

    /**
     * Opens the group editor in mode 1 with no group id. As with editing, a RESULT_OK result
     * triggers a refresh through onActivityResult.
     */
    public void openCreateGroup() {
        Intent intent = new Intent(getActivity(), EZTalkGroupControlActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("InentlMode", 1);
        startActivityForResult(intent, 100);
    }

    /**
     * Fills the profile header from UserSession, and a click on it opens the user's own info. It
     * runs in onCreateView and again on each CODE_MY_PROFILE broadcast, and every call binds a new
     * view holder and click listener.
     */
    public void initProfileView() {
        if(profileLayout != null) {
            profileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUserInfo(UserSession.userId);
                }
            });

            UserGroupAdapter.UserViewHolder userViewHolder = new UserGroupAdapter.UserViewHolder();
            userViewHolder.init(profileLayout, context);

            Logger.debug("INIT PROFILE : " + UserSession.status2);
            userViewHolder.setValues(UserSession.displayName, UserSession.position, UserSession.deptName, UserSession.profile, UserSession.imgPath, UserSession.status2);

        }

    }

    /**
     * Returning true consumes the click, so the profile and favorite groups can never be
     * collapsed. Other groups flip their stored expanded flag and return false, so the list
     * toggles as well and later redraws restore the same state.
     */
    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
        HashMap<String, String> group    = groupAdapter.getGroup(i);
        String groupId = null;
        String groupTitle = null;
        if (group != null) {
            groupId = group.get("GroupID");
            groupTitle = group.get("GroupTitle");
        }

        // The favorite group is matched by title against myGroupTitle, and the profile group by
        // its fixed id.
        if ((groupId != null && groupId.equals("CODE_MY_PROFILE")) || (groupTitle != null && groupTitle.equals(myGroupTitle))) {
            return true;
        } else {
            if (groupId != null) {
                GroupInfo keyRoom = RoomDataStore.getInstance().findRoomByGroupId(groupId);
                if (keyRoom != null) {
                    if (keyRoom.isExpanded()) {
                        keyRoom.setExpanded(false);
                    } else {
                        keyRoom.setExpanded(true);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Only group rows open the option menu. A long press on a member row is still consumed,
        // since the method always returns true, but nothing happens.
        int type = ExpandableListView.getPackedPositionType(id);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
            HashMap<String, String> group      = groupAdapter.getGroup(groupPosition);
            String groupId = null;
            String groupTitle = null;
            if (group != null) {
                groupId = group.get("GroupID");
                groupTitle = group.get("GroupTitle");
            }

            if ((groupId != null && groupId.equals("CODE_MY_PROFILE")) || (groupTitle != null && groupTitle.equals(myGroupTitle))) {
                return true;

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The order of these labels is the order of the switch cases below: 0 edits, 1
                // starts a group chat and 2 removes the group.
                final CharSequence[] items = {getString(R.string.group_modify), getString(R.string.groupList_chat), getString(R.string.common_remove)};

                // A per-dialog adapter draws each option row with an optional icon and a divider.
                // Rows are reused through the view holder kept in the row's tag.
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.option_dialog_row, items) {
                    private OptionViewHolder holder;

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        LayoutInflater inflater = (LayoutInflater) getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // A new row is inflated only when none is recycled. Otherwise the holder
                        // saved in setTag is reused.
                        if (convertView == null) {
                            convertView = inflater.inflate(R.layout.option_dialog_row, null);
                            holder = new OptionViewHolder();
                            holder.titleView = convertView.findViewById(R.id.tv_title);
                            holder.divider = convertView.findViewById(R.id.v_line);
                            holder.iconView = convertView.findViewById(R.id.img_icon);

                            convertView.setTag(holder);

                        } else {
                            holder = (OptionViewHolder) convertView.getTag();
                        }

                        // the icon is by default hidden - show on specific items
                        holder.titleView.setText(items[position]);
                        if (holder.divider != null) {
                            // Only the last option, the remove item at position 2, shows its
                            // divider.
                            holder.divider.setVisibility(position == items.length-1 ? View.VISIBLE : View.GONE);
                        }
                        // Recycled rows can still carry an icon, so it is hidden here first and
                        // shown again only for positions 0 and 1.
                        if (holder.iconView != null) holder.iconView.setVisibility(View.GONE);

                        if(position == 0) {
                            if(group != null) {
                                if (holder.iconView != null) {
                                    // Both visible icons get the same grey tint and are scaled to
                                    // 65 percent of their size.
                                    holder.iconView.setColorFilter(android.graphics.Color.parseColor("#afafaf"), android.graphics.PorterDuff.Mode.SRC_IN);
                                    holder.iconView.setVisibility(View.VISIBLE);
                                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.n_btn_group_modify));
                                    holder.iconView.setScaleX(0.65f);
                                    holder.iconView.setScaleY(0.65f);
                                }
                            }


                        } else if(position == 1) {
                            if(group != null) {
                                if(holder.iconView != null) {
                                    holder.iconView.setColorFilter(android.graphics.Color.parseColor("#afafaf"), android.graphics.PorterDuff.Mode.SRC_IN);
                                    holder.iconView.setVisibility(View.VISIBLE);
                                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.n_btn_group_converse));
                                    holder.iconView.setScaleX(0.65f);
                                    holder.iconView.setScaleY(0.65f);
                                }
                            }
                        }

                        return convertView;
                    }

                    class OptionViewHolder {
                        TextView titleView;
                        ImageView iconView;
                        View divider;
                    }
                };
                // groupPosition is captured when the menu opens, so the chosen action applies to
                // the pressed group even though the adapter's data may have changed since.
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                openGroupControl(groupAdapter.getGroupIdAt(groupPosition), groupAdapter.getGroupTitleAt(groupPosition));
                                break;
                            case 1:
                                startGroupChat(groupPosition);
                                break;
                            case 2:
                                confirmRemoveGroup(groupAdapter.getGroupIdAt(groupPosition));
                                break;
                        }
                        // The dialog is dismissed after the action starts. The remove option opens
                        // its own confirmation dialog on top of this one.
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
        return true;
    }

    /**
     * Shows exactly one of the list and the no-data layout. Either view is skipped if it is not
     * bound yet.
     */
    public void setEmptyState(boolean isEmpty){
        if (groupListView != null) {
            groupListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        if (noDataLayout != null) {
            noDataLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG + "onActivityCreated");
    }

    /**
     * Hiding the bar also clears the query and focus. The cleared text fires the search watcher,
     * which with an empty query rebuilds the normal group list.
     */
    public void updateSearchBarVisibility() {
        if(this.searchParent != null) {
            this.searchParent.setVisibility(this.searchVisible ? View.VISIBLE : View.GONE);
            if (this.searchParent.getVisibility() == View.GONE && searchInput != null) {
                searchInput.setText("");
                searchInput.clearFocus();
            }
        }
    }

    /**
     * The request code is not checked. Any child activity that returns RESULT_OK refreshes the
     * list through onResumeFragment, and other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.debug("requestCode  : " + requestCode + " | resultCode : " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            onResumeFragment();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onGroupExpand(int groupPosition) {
    }

    /**
     * Called from the adapter's per-group chat button. It goes through the same member lookup as
     * the long-press chat option.
     */
    @Override
    public void onChatClick(int position) {
        startGroupChat(position);
    }

    @Override
    public void onModClick(int position) {
        // Called from the adapter's per-group modify button and opens the editor with that group's
        // id and title.
        openGroupControl(groupAdapter.getGroupIdAt(position), groupAdapter.getGroupTitleAt(position));
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // Opens the info screen of the tapped member and returns false, so the list's default
        // child handling still runs.
        String userId = groupAdapter.getUserIdAt(groupPosition, childPosition);
        openUserInfo(userId);
        return false;
    }

    /**
     * Registered in onCreateView for two local actions. Every broadcast ends by starting a refresh
     * task.
     */
    private class GroupListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("GROUP LIST ON RECEIVE : " + action);
            // A refresh action asks the task for a forced sync of groups and members, which it
            // runs in the background. Both actions then start the task, which skips itself if one
            // is already running.
            if (action.equals("GROUP_LIST_REFRESH")) {
                GroupService.syncing = true;

            } else if(action.equals("CODE_MY_PROFILE")) {
                initProfileView();

            }
            new GroupAsyncTask(getActivity());
        }
    }

    /**
     * Refreshes the list in three steps: onPreExecute draws cached data, doInBackground syncs, and
     * onPostExecute redraws and clears GroupService.syncing. Its context field hides the
     * fragment's context, so refreshData reads the language from the context given to the
     * constructor.
     */
    public class GroupAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private Context                          context;
        private String tag = "GroupAsyncTask";
        private ArrayList<HashMap<String, String>> groups   = new ArrayList<>();
        private ArrayList<HashMap<String, String>> children = new ArrayList<>();

        public GroupAsyncTask(Context ctx) {
            // Constructing this task is what starts it, and a started task keeps itself in
            // asyncTask. If the task held in asyncTask is still running, this instance is never
            // executed and only logs, so at most one refresh runs at a time.
            if (GroupListFragment.this.asyncTask != null && GroupListFragment.this.asyncTask.getStatus() == Status.RUNNING) {
                Logger.debug("GROUP_ASYNC.getStatus() : return");
            } else {
                context = ctx;
                GroupListFragment.this.asyncTask = this;
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

        }

        /**
         * Group info is refreshed before the members, and both write into localDb. With force set,
         * both services are asked for a forced refresh. Exceptions are not caught here and reach
         * doInBackground.
         */
        private boolean refreshData(boolean force) {
            groupSyncer.refreshGroupInfo(UserSession.userId, UserSession.compId, force, localDb);

            groupDataLoader.getGroupMembers(UserSession.userId, UserSession.compId, ChatCommonHelper.getUserLanguage(context), force, localDb);

            return true;
        }

        private void loadGroups(String from) {
            try {
                // Builds the headers from all rooms, which also sets the empty state unless the
                // search bar is open. The headers are drawn before the children are attached by
                // position.
                groups = getGroupList(this.groups);
                drawList(this.groups);

                if (this.groups.size() > 0) {
                    for (int i = 0; i < this.groups.size(); i++) {
                        HashMap<String, String> group = this.groups.get(i);
                        // Members are looked up by group id from all rooms. Index i is used as the
                        // adapter position because setGroups received this same list in the same
                        // order.
                        children = getGroupMembers(null, group.get("GroupID"), i);
                        drawGroupChildren(i, children);
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e, TAG, tag, from);
            }
        }

        /**
         * Expands or collapses each group to match its stored expanded flag. A group whose id has
         * no matching room is collapsed.
         */
        private void drawList(ArrayList<HashMap<String, String>> groups) {
            Logger.debug("drawList");
            try {
                if (groupAdapter != null) {
                    groupAdapter.setGroups(groups);

                    for (int i = 0; i < groupAdapter.getGroupCount(); i++) {
                        String groupId = groupAdapter.getGroupIdAt(i);
                        if (groupId != null) {
                            GroupInfo keyRoom = RoomDataStore.getInstance().findRoomByGroupId(groupId);
                            if (keyRoom != null && keyRoom.isExpanded()) {
                                groupListView.expandGroup(i);
                            } else {
                                groupListView.collapseGroup(i);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e, TAG, tag, "drawList");
            }
        }

        /**
         * Replaces the child rows of one group position. Any adapter error is logged under the
         * "drawList" label.
         */
        private void drawGroupChildren(int groupPosition, ArrayList<HashMap<String, String>> members) {
            try {
                if (groupAdapter != null)
                    groupAdapter.setChildren(groupPosition, members);
            } catch (Exception e) {
                AppLog.logException(e, TAG, tag, "drawList");
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = true;

            try {
                if (GroupService.syncing)
                    refreshData(true);
                else
                    refreshData(false);

            } catch (Exception e) {
                AppLog.logException(e, TAG, tag, "doInBackground");
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            loadGroups("onPostExecute");
            GroupService.syncing = false;
        }

        @Override
        protected void onPreExecute() {
            // Draws the cached rooms before the background sync starts, so the list shows at once.
            // onPostExecute later replaces it with the synced data.
            Logger.debug("GroupAsyncTask onPreExecute");
            super.onPreExecute();
            //각 그룹정보를 들고와야함
            loadGroups("onPostExecute");
        }
    }
}
