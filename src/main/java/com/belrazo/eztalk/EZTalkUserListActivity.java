/*
 * Lists the users returned by a search and works in one of two modes. In mode 1 (the default),
 * tapping a row opens that user's detail screen. In any other mode, tapping returns the chosen
 * user to the caller as the activity result. Large values are not put into bundles directly:
 * DataHolder.store turns each one into a string key, and DataHolder.retrieve reads it back. init
 * loads data from the intent on first launch or from saved state after recreation, and
 * onSaveInstanceState writes the same keys back.
 */
package com.belrazo.eztalk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.chat.list.UserListAdapter3;
import app.chat.common.UserSession;
import app.db.ChatDatabase;
import app.chat.DataHolder;
import app.security.Logger;

public class EZTalkUserListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    // 기본정보
    private String logTag = "EZTalkUserListActivity ";
    // 이전 클릭 시간
    private long lastClickTime = 0L;
    // 사용자목록 모드
    private int userListMode;
    // 사용자목록 리스트뷰
    private ListView userListView;
    // 사용자목록 어댑터
    private UserListAdapter3 userListAdapter;
    // 타이틀 뷰
    private TextView titleView;
    // 나가기 버튼
    private LinearLayout exitButton;
    // 검색값
    private String cSearchValue;
    /**
     * Must run after setContentView, because every view is looked up by id from the layout set in
     * onCreate.
     */
    private void init(final Bundle savedInstanceState) {
        // 사용자목록 리스트뷰
        userListView = findViewById(R.id.lv_userlist);
        // 타이틀 뷰
        titleView = findViewById(R.id.tv_action_title);
        exitButton = findViewById(R.id.btn_userinfo_exit);
        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        // 사용자목록 리스트
        ArrayList cUserListData = new ArrayList<>();
        // 상태정보가 없을때
        if (savedInstanceState == null) {
            // 사용자목록 모드
            userListMode = getIntent().getIntExtra("userListMode", 1);
            // 데이터 홀더로부터 데이터 조회
            cSearchValue = (String) DataHolder.retrieve(getIntent().getStringExtra("userListSearchValue"));
            // 사용자목록 데이터 세팅
            cUserListData = ChatDatabase.getInstance().searchUsers(cSearchValue, UserSession.compId);
        }else{
            // 상태정보가 있을때 상태정보로부터 값 가져옴.
            if (savedInstanceState.containsKey("usreListData")) {
                // 사용자목록 모드
                userListMode = savedInstanceState.getInt("userListMode", 1);
                // 사용자목록 데이터 세팅
                cUserListData = (ArrayList) DataHolder.retrieve(savedInstanceState.getString("usreListData"));
            }
        }
        // Mode 1 is logged as user list and every other value as user selection.
        Logger.debug("USER SELECT MODE : "+ (userListMode==1?"유저리스트":"유저선택"));
        // 타이틀 세팅
        if(titleView != null) titleView.setText(getString(R.string.menu_title_selectUser));
        // If saved state exists but has no usreListData key, the list stays empty and userListMode
        // keeps its field default of 0, so clicks would follow the selection branch.
        Logger.debug("mUserListData size : "+ cUserListData.size());
        // 사용자목록 사이즈가 0일때
        if (cUserListData.size() == 0) {
            // 사용자목록 리스트뷰 감춤
            userListView.setVisibility(View.GONE);
        }else {
            // 사용자목록 사이즈가 1 이상일때
            if(userListView != null) {
                userListView.setVisibility(View.VISIBLE);
                userListView.setOnItemClickListener(this);
                // The adapter keeps the list, and onSaveInstanceState reads it back through
                // getUsers.
                userListAdapter = new UserListAdapter3(cUserListData, this);
                userListView.setAdapter(userListAdapter);
            }
        }

    }

    /**
     * setContentView must come before init, which looks up its views in this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 레이아웃 세팅
        setContentView(R.layout.activity_eztalk_userinfolist);
        init(savedInstanceState);
    }

    /**
     * Clicks closer than 1000 ms after the last accepted one are ignored, and lastClickTime
     * changes only on accepted clicks. For example, clicks at 5000, 5600 and 6100 ms: 5600 is
     * dropped (600 ms), and 6100 is accepted (1100 ms after 5000).
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // 중복 클릭 버튼 방지
        if (System.currentTimeMillis() - lastClickTime < 1000 ) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        try {
            // 사용자 아이디
            String sUserId = userListAdapter.getUserId(position);
            // 사용자목록 모드
            if(userListMode == 1) {
                Intent cIntent = new Intent(this, EZTalkUserInfoActivity.class);
                cIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                cIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The detail screen receives the adapter's ordering value under OrderBy and the id
                // under UserID.
                cIntent.putExtra("OrderBy", userListAdapter.getOrderBy(position));
                cIntent.putExtra("UserID", sUserId);
                startActivity(cIntent);
            }else{
                // In selection mode, a row for which isMyUser returns true does nothing, and the
                // screen stays open.
                if (!userListAdapter.isMyUser(position)) {
                    // 선택한 사용자를 결과로 돌려줌
                    Intent cIntent = new Intent();
                    cIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    // Only the DataHolder key travels in the intent; the caller retrieves the user
                    // object with it.
                    cIntent.putExtra("selectUserData", DataHolder.store(userListAdapter.getItem(position)));
                    setResult(RESULT_OK, cIntent);
                    finish();
                }

            }
        }catch (Exception e){
            // Any exception from the adapter or from starting the activity is printed and the
            // click is otherwise dropped.
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //사용자 모드를 저장함
        outState.putInt("userListMode", userListMode);
        if(userListAdapter != null) {
            if(userListAdapter.getUsers() != null) {
                // The key name usreListData must match the one checked in init, or a recreated
                // screen comes back with no list.
                outState.putString("usreListData", DataHolder.store(userListAdapter.getUsers()));
            }
        }
    }
}
