package com.belrazo.eztalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.eztalk.common.util.Multi_Dex;

import app.chat.FavoriteRoomManager;
import app.chat.common.BackPressExitHelper;
import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat2.DetailUserInfo;
import app.chat.list.TabPagerAdapter;
import app.data.OrgUserInfoService;
import app.db.ChatDatabase;
import app.grouplist.FragmentLifecycleListener;
import app.security.Logger;

/**
 * The main screen with the four tabs (groups and favourites, chat rooms, organisation, settings),
 * whose pages are the fragments of app.grouplist served by app.chat.list.TabPagerAdapter. The
 * splash, PIN login, PIN set-up and notification-click paths start it.
 */
public class EZTalkMainActivity extends BaseActivity implements View.OnClickListener {
    // 로그 태그
    private String logTag = "EZTalkMainActivity";
    // 탭 페이저
    private ViewPager viewPager;
    private TabPagerAdapter tabPagerAdapter;
    // 현재 탭 위치
    private int currentTab = 0;
    // 대화방 탭의 안 읽은 수
    private TextView unreadBadge;
    // 뒤로가기 두 번 종료
    private BackPressExitHelper backPressExitHelper;
    // 탭 선택 / 안 읽은 수 수신
    private BroadcastReceiver mainReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eztalk_main);

        unreadBadge = findViewById(R.id.tv_tab_badge);
        findViewById(R.id.btn_tab_group).setOnClickListener(this);
        findViewById(R.id.btn_tab_room).setOnClickListener(this);
        findViewById(R.id.btn_tab_organ).setOnClickListener(this);
        findViewById(R.id.btn_tab_setting).setOnClickListener(this);

        viewPager = findViewById(R.id.vp_main);
        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // All four pages are kept, so the room tab's receivers and badge work from any tab.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(tabPagerAdapter);

        // 마지막 탭 위치 복원
        currentTab = ChatCommonHelper.getPrefInt(this, "last_tap_position", 0);
        if (Multi_Dex.selectRoomListTab) {
            Multi_Dex.selectRoomListTab = false;
            currentTab = 1;
        }
        viewPager.setCurrentItem(currentTab, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.debug(logTag + " onPageSelected " + currentTab + " -> " + position);
                pauseFragment(currentTab);
                currentTab = position;
                ChatCommonHelper.putPref(EZTalkMainActivity.this, "last_tap_position", position);
                resumeFragment(position);
            }
        });

        backPressExitHelper = new BackPressExitHelper(this);

        mainReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("ACTION_SELECT_TAP_ROOM_LIST".equals(intent.getAction())) {
                    viewPager.setCurrentItem(1, false);
                } else {
                    updateUnreadBadge();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SELECT_TAP_ROOM_LIST");
        filter.addAction("ACTION_UPDATE_UNREAD_COUNT");
        registerReceiver(mainReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        updateUnreadBadge();

        // The splash without the lock restores only the ids and the token: the rest is loaded as the PIN login does.
        if (TextUtils.isEmpty(UserSession.displayName)) {
            ChatCommonHelper.reportEvent(UserSession.userId, UserSession.compId, UserSession.loginName);
            FavoriteRoomManager.syncRoomListFix(this);
            new OrgUserInfoService(this, UserSession.userId, UserSession.compId, UserSession.loginName).requestDetailInfo(UserSession.userId,
                    UserSession.compId, ChatCommonHelper.getUserLanguage(this), ChatDatabase.getInstance(), info -> onSessionLoaded(info));
        }
    }

    private void onSessionLoaded(DetailUserInfo info) {
        if (info == null) return;
        UserSession.setUserInfo(info);
        UserSession.sessionKey = getString(R.string.common_write_to_me);
        // the groups tab redraws the profile header and the favourites
        sendBroadcast(new Intent("CODE_MY_PROFILE"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Multi_Dex.selectRoomListTab) {
            Multi_Dex.selectRoomListTab = false;
            viewPager.setCurrentItem(1, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pages' views exist only after the pager's first layout, so the hooks run after it.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                resumeFragment(currentTab);
                openPendingRoom();
            }
        });
    }

    @Override
    protected void onPause() {
        pauseFragment(currentTab);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mainReceiver);
        super.onDestroy();
    }

    /**
     * A room chosen before the main screen (splash after a push, or a pending room) is opened by
     * the room tab's ROOM_OPEN receiver.
     */
    private void openPendingRoom() {
        if (ChatCommonHelper.chatController == null) return;
        Multi_Dex.firstMessageRoomId = ChatCommonHelper.chatController.getValue();
        ChatCommonHelper.chatController = null;
        viewPager.setCurrentItem(1, false);
        Intent open = new Intent();
        open.setAction("ROOM_OPEN");
        sendBroadcast(open);
    }

    private void resumeFragment(int position) {
        Fragment fragment = tabPagerAdapter.getItem(position);
        if (fragment.getView() != null) ((FragmentLifecycleListener) fragment).onResumeFragment();
    }

    private void pauseFragment(int position) {
        Fragment fragment = tabPagerAdapter.getItem(position);
        if (fragment.getView() != null) ((FragmentLifecycleListener) fragment).onPauseFragment();
    }

    private void updateUnreadBadge() {
        unreadBadge.setText(String.valueOf(Multi_Dex.counter));
        unreadBadge.setVisibility(Multi_Dex.counter > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_tab_group: viewPager.setCurrentItem(0, false); break;
            case R.id.btn_tab_room: viewPager.setCurrentItem(1, false); break;
            case R.id.btn_tab_organ: viewPager.setCurrentItem(2, false); break;
            case R.id.btn_tab_setting: viewPager.setCurrentItem(3, false); break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 탭별 메뉴
        if (currentTab == 0) getMenuInflater().inflate(R.menu.main_tab_group, menu);
        else if (currentTab == 1) getMenuInflater().inflate(R.menu.main_tab_room, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The push switch asks through this activity, so its result goes on to the settings tab.
        if (requestCode == 999 && Multi_Dex.settingFragment != null) {
            Multi_Dex.settingFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // 조직도 탭은 상위 부서로
        if (currentTab == 2 && Multi_Dex.deptListFragment != null && Multi_Dex.deptListFragment.hasSubDepts()) {
            Multi_Dex.deptListFragment.goBack();
            return;
        }
        backPressExitHelper.handleBackPress(new BackPressExitHelper.BackPressListener() {
            @Override
            public void onExitPending() {
                backPressExitHelper.showExitNotice();
            }

            @Override
            public void onExit() {
                finish();
            }
        });
    }
}
