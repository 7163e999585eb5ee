/*
 * Shows an organization tree as a drill-down list with a breadcrumb bar, and starts chats or user
 * searches from it. initViews wires a list adapter for rows and a navigation adapter for
 * breadcrumbs. A row tap either opens a user's info screen or descends into a department.
 * Breadcrumb taps and the back button only change the navigation adapter, whose change listener
 * calls refreshOrganInfo to reload rows, toggle the info bar and scroll the breadcrumbs. The chat
 * bar passes the shown department's users to openDeptChat, which picks a self room, a one-to-one
 * room or a new group room by member count. onResumeFragment reloads once when the shared
 * Multi_Dex.organRefreshNeeded flag is set.
 */
package app.grouplist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrazo.eztalk.EZTalkChatMainActivity;
import com.belrazo.eztalk.EZTalkUserInfoActivity;
import com.belrazo.eztalk.EZTalkUserListActivity;
import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.customview.ConfirmDialog;
import com.belrazo.eztalk.customview.HorizontalListView;

import app.chat.DataHolder;
import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;
import app.chat.common.UserSession;
import app.chat.list.DeptListAdapter;
import app.chat.list.DeptNaviAdapter;
import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.security.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class DeptListFragment extends Fragment implements View.OnClickListener, FragmentLifecycleListener, TextView.OnEditorActionListener {
    /**
     * Prefix used in debug logs and as the tag for logged exceptions.
     */
    private String logTag = "EZTalkDeptListFragment ";
    private LinearLayout organRoot;
    private ListView deptList;
    private LinearLayout emptyLayout;
    private LinearLayout searchButton;
    private HorizontalListView selectedUsersList;
    private HorizontalListView navigationList;
    private TextView searchText;
    private EditText searchEdit;
    private LinearLayout backButton;
    private LinearLayout infoLayout;
    private LinearLayout selectInfoLayout;
    private LinearLayout chatLayout;
    /**
     * Source of the list rows, the breadcrumb titles (getNaviList), the shown department's users
     * and its id; refreshOrganInfo reloads it.
     */
    private DeptListAdapter deptAdapter;
    /**
     * Breadcrumb adapter; every change it reports comes back through the listener set in
     * initViews.
     */
    private DeptNaviAdapter navigationAdapter;

    /**
     * Set only when a self room is created; it holds the signed-in user's info map as the single
     * room member.
     */
    HashMap<String, String> selectedUser;

    /**
     * All views are looked up inside the included organ layout. If that layout is absent, only
     * deptAdapter is created and nothing is wired. Each lookup is null-checked, so a layout
     * lacking one view still gets the rest, and the final refreshOrganInfo call fills the list on
     * creation.
     */
    private void initViews(View view) {

        organRoot = (LinearLayout) view.findViewById(R.id.include_organ_dept);
        deptAdapter = new DeptListAdapter(view.getContext());
        if (organRoot != null) {
            deptList = (ListView) organRoot.findViewById(R.id.lv_organ_dept);

            emptyLayout = (LinearLayout) organRoot.findViewById(R.id.fl_nodata);
            searchButton = (LinearLayout) organRoot.findViewById(R.id.btn_search);
            selectedUsersList = (HorizontalListView) organRoot.findViewById(R.id.lvh_organsel_selusers);
            navigationList = (HorizontalListView) organRoot.findViewById(R.id.hsv_organ_navigation);
            searchText = (TextView) organRoot.findViewById(R.id.tv_search);
            searchEdit = (EditText) organRoot.findViewById(R.id.et_search);
            backButton = (LinearLayout) organRoot.findViewById(R.id.ll_organ_back);
            infoLayout = (LinearLayout) organRoot.findViewById(R.id.ll_organ_info);
            selectInfoLayout = (LinearLayout) organRoot.findViewById(R.id.ll_organ_select_info);
            chatLayout = (LinearLayout) organRoot.findViewById(R.id.ll_organ_info_chat);
            if (chatLayout != null) {
                chatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (deptAdapter != null) {
                            // Passes the users of the department now shown and its id;
                            // openDeptChat chooses the room kind from how many users there are.
                            openDeptChat(deptAdapter.getCurUsers(), deptAdapter.currentDeptId());
                        }
                    }
                });
            }
            // The selection bar stays hidden, and the search button is shown and routed to
            // onClick.
            if (selectInfoLayout != null)
                selectInfoLayout.setVisibility(View.GONE);
            if (searchButton != null) {
                searchButton.setVisibility(View.VISIBLE);
                searchButton.setOnClickListener(this);
            }

            navigationAdapter = new DeptNaviAdapter(getContext());

            if (navigationList != null) {
                navigationList.setAdapter(navigationAdapter);
                navigationList.setNestedScrollingEnabled(false);
                navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        onNavigationItemClick(i);
                    }
                });
            }
            // goBack and onNavigationItemClick only change the navigation adapter and never call
            // refreshOrganInfo themselves, so the list is reloaded when this listener fires.
            navigationAdapter.setNaviChangeListener(new DeptNaviAdapter.NaviChangeListener() {
                @Override
                public void onNaviChanged() {
                    refreshOrganInfo();
                }
            });
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goBack();
                    }
                });
            }

            if (searchEdit != null)
                searchEdit.setOnEditorActionListener(this);
            if (deptList != null) {
                if (emptyLayout != null) {
                    // The empty view replaces the list whenever the adapter has no rows.
                    deptList.setEmptyView(emptyLayout);
                }
                if (deptAdapter != null) {
                    deptList.setAdapter(deptAdapter);
                }
                deptList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (deptAdapter != null) {
                            // When isUserAt is true, the row opens the user info screen for its id
                            // and sort key. Otherwise the row is drilled into and the list
                            // reloaded.
                            if (deptAdapter.isUserAt(i)) {
                                String userId = deptAdapter.getUserIdAt(i);
                                String orderBy = deptAdapter.getOrderByAt(i);
                                Intent intent = new Intent(getContext(), EZTalkUserInfoActivity.class);
                                // With CLEAR_TOP, an info screen already in the task is reused,
                                // and the screens above it are closed.
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("UserID", userId);
                                intent.putExtra("OrderBy", orderBy);
                                startActivity(intent);
                            } else {
                                // openDept changes the adapter's current department, and the
                                // refresh then reloads the rows, resets the scroll and updates the
                                // info bar.
                                deptAdapter.openDept(i);
                                refreshOrganInfo();
                            }
                        }
                    }
                });
            }
            if (selectedUsersList != null)
                selectedUsersList.setVisibility(View.GONE);
            refreshOrganInfo();
        }
    }

    /**
     * Builds a single chat intent, then branches on the member list. A null list returns with
     * nothing opened. One member who is the signed-in user opens or creates the self room. One
     * other member opens the existing 1:1 room or creates one (roomType 1). 300 or more members
     * only show a limit dialog. Any other size, including an empty list, starts a new group room
     * (roomType 2). chatMode 1 always goes with a member list and sets Multi_Dex.creatingRoom;
     * chatMode 2 goes with an existing room id and start sequence.
     */
    private void openDeptChat(ArrayList<HashMap<String, String>> users, String deptId) {
        Logger.debug("openDeptChat : " + deptId + " | " + users);
        Intent intent = new Intent(getActivity(), EZTalkChatMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (users == null) {
            return;
        } else if (users.size() == 1) {
            // A case-insensitive match with the signed-in user's id selects the self-room path.
            if (users.get(0).get("UserID").equalsIgnoreCase(UserSession.userId)) {
                RoomInfo roomInfo = RoomManager.getInstance().getSingleRoom();
                if (roomInfo != null) {
                    try {
                        Logger.debug("내게쓴방이 존재");
                        String selRoomID = roomInfo.roomId;
                        String selRoomStartID = Long.toString(roomInfo.startMseq);
                        String selRoomType = Integer.toString(roomInfo.roomType);
                        ChatCommonHelper.getPrefInt(getContext(), "badge_count", 0);
                        // Long.toString and Integer.toString never return empty strings, so only
                        // an empty room id skips these extras. In that case the intent starts with
                        // just its flags.
                        if (!TextUtils.isEmpty(selRoomID) && !TextUtils.isEmpty(selRoomStartID) && !TextUtils.isEmpty(selRoomType)) {

                            Logger.debug("selRoomID : " + selRoomID + " | selRoomStartID : " + selRoomStartID + " | selRoomType : " + selRoomType);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("roomType", 0);
                            intent.putExtra("chatMode", 2);
                            intent.putExtra("chatRoomId", selRoomID);
                            intent.putExtra("chatStartID", selRoomStartID);
                            // This put replaces the roomType 0 set two lines above with the room's
                            // own type.
                            intent.putExtra("roomType", Integer.parseInt(selRoomType));
                        }
                    } catch (Exception e) {
                        // On any exception the extras set so far stay on the intent, and it is
                        // still started below.
                        AppLog.logException(e, logTag, "btn_userinfo_onebychat");
                    }
                } else {
                    // A new self room uses the current user's own map as its only member. That
                    // user must be present in userInfoCache.
                    Multi_Dex.creatingRoom = true;
                    selectedUser = Multi_Dex.userInfoCache.get(UserSession.userId).toMap();
                    intent.putExtra("roomType", 0);
                    intent.putExtra("chatMode", 1);

                    ArrayList<Object> arrayList = new ArrayList<Object>();
                    arrayList.add(selectedUser);
                    intent.putExtra("chatRoomUsers", DataHolder.store(arrayList));
                }
                // The self-room path always starts the chat here and returns, whether the room was
                // found or created.
                startActivity(intent);
                return;

            } else {
                intent.putExtra("roomType", 1);
                // The lookup uses the other member's id. When a room is found, it is reopened by
                // id with its start and max sequence passed as strings.
                RoomInfo room = RoomManager.getInstance().findRoomBySingleMemberId(users.get(0).get("UserID"));
                if (room == null) {
                    Multi_Dex.creatingRoom = true;
                    Logger.debug("1:1 대화 새로만듬");
                    intent.putExtra("chatMode", 1);
                    intent.putExtra("chatRoomUsers", DataHolder.store(users));
                } else {
                    Logger.debug("1:1 대화 기존방");
                    intent.putExtra("chatMode", 2);
                    intent.putExtra("chatRoomId", room.roomId);
                    intent.putExtra("chatStartID", String.valueOf(room.startMseq));
                    intent.putExtra("maxseq", String.valueOf(room.roomMaxMseq));
                }
                startActivity(intent);
            }
        } else if (users.size() >= Integer.parseInt("300")) {
            final ConfirmDialog dialog = new ConfirmDialog(getContext());
            // The room_user_max_error template gets "300" filled in as its limit.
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
        } else {
            // Group rooms carry the department id, and are opened through returnOrOpenChat rather
            // than startActivity.
            Multi_Dex.creatingRoom = true;
            intent.putExtra("chatMode", 1);
            intent.putExtra("roomType", 2);
            intent.putExtra("chatRoomUsers", DataHolder.store(users));
            intent.putExtra("deptid", deptId);
            ChatCommonHelper.returnOrOpenChat(getActivity(), intent, false);
        }
    }

    /**
     * Inflates the layout and wires every view before returning it, so listeners and the first
     * list load are in place when the view is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(logTag + "onCreateView");
        View view = inflater.inflate(R.layout.fragment_dept, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(logTag + "onDestroyView");
        try {
            // Hides the keyboard bound to the search field. Any exception here, such as no
            // attached activity, is logged instead of thrown.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        } catch (Exception e) {
            AppLog.logException(e, logTag, "onDestroyView");
        }
    }

    /**
     * Order matters: breadcrumbs are redrawn, the rows are reloaded and scrolled to the top, and
     * then the info bar is set. The breadcrumb bar is scrolled last, using the freshly reloaded
     * navigation list.
     */
    public void refreshOrganInfo() {
        Logger.debug("RefreshOrganInfo: " + deptAdapter);
        if (deptAdapter != null) {
            if (navigationAdapter != null) {
                navigationAdapter.notifyDataSetChanged();
            }
            deptAdapter.refresh();
            deptList.setSelection(0);
            // At the root level (one breadcrumb), the info bar is hidden when the adapter reports
            // several top departments. Otherwise it is shown, and updateCounts fills it.
            if (deptAdapter.getNaviList().size() == 1 && deptAdapter.hasMultipleTop == true) {
                if (infoLayout != null)
                    infoLayout.setVisibility(View.GONE);
            } else {
                if (infoLayout != null)
                    infoLayout.setVisibility(View.VISIBLE);
                deptAdapter.updateCounts(infoLayout);
            }

        }
        // Approximate width of the navigation bar from the title lengths
        int navi_length = 0;
        for (int i = 0; i < deptAdapter.getNaviList().size(); i++) {
            DeptNaviAdapter.NaviItem item = deptAdapter.getNaviList().get(i);
            // Example: titles "HQ" and "Sales" give 2*14+40 = 68 and 5*14+40 = 110, so
            // scrollToOffset gets 178.
            navi_length = navi_length + item.title.length() * 14 + 40;
        }
        navigationList.scrollToOffset(navi_length);

    }

    /**
     * Steps one breadcrumb level up; the list reload follows through the navigation change
     * listener.
     */
    public void goBack() {
        if (navigationAdapter != null) {
            navigationAdapter.popNavi();
        }
    }

    /**
     * True only when the breadcrumb bar holds more than one entry, meaning the view is below the
     * root.
     */
    public boolean hasSubDepts() {
        return (navigationAdapter != null && navigationAdapter.getCount() > 1);
    }

    /**
     * Jumps to the tapped breadcrumb; the reload comes through the same change listener as goBack.
     */
    public void onNavigationItemClick(int position) {
        Logger.debug("onClickDeptNai");
        if (navigationAdapter != null) {
            navigationAdapter.navigateTo(position);
        }
    }

    @Override
    public void onPauseFragment() {
        Logger.debug(logTag + " : onPauseFragment ");
        // Runs only while attached. A failure to hide the keyboard is logged and does not stop the
        // pause.
        if (getActivity() != null) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            } catch (Exception e) {
                AppLog.logException(e, logTag, "onPauseFragment ");
            }
        }
    }

    @Override
    public void onResumeFragment() {
        Logger.debug("onResumeFragment "+getActivity());
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
            if (searchEdit != null)
                searchEdit.setHint(getResources().getString(R.string.common_search));
            if (searchText != null)
                searchText.setText(getResources().getString(R.string.common_search));
            if (searchEdit != null)
                searchEdit.setText("");
            // The flag is cleared before the reload, so each time it is set leads to exactly one
            // refresh on resume.
            if (Multi_Dex.organRefreshNeeded) {
                Multi_Dex.organRefreshNeeded = false;
                refreshOrganInfo();
            }
        }
    }

    /**
     * Only the search button is handled. Input is trimmed, so "  kim " searches "kim", and blank
     * or whitespace-only text opens nothing. The query goes to the user list screen in mode 1.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search:
                String value = searchEdit.getText().toString().trim();
                if (!value.isEmpty()) {
                    Intent intent = new Intent(getActivity(), EZTalkUserListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("userListMode", 1);
                    intent.putExtra("userListSearchValue", DataHolder.store(value));
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(logTag + "onActivityCreated");
        // Clears any text restored into the search field once the activity exists.
        if (searchEdit != null)
            searchEdit.setText("");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * The keyboard's search action reuses the button's click path, so both share the blank-text
     * check. Other actions return false so their default handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean result = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                searchButton.callOnClick();
                result = true;
                break;
        }
        return result;
    }
}
