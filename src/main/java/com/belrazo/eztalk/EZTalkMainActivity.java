package com.belrazo.eztalk;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main screen with the four tabs (groups and favourites, chat rooms, organisation, settings),
 * whose pages are the fragments of app.grouplist served by app.chat.list.TabPagerAdapter. The
 * splash, PIN login, PIN set-up and notification-click paths start it; none of them calls a member
 * of it. The screen itself (pager, menus, tab hooks, badge) comes with its own issue.
 */
public class EZTalkMainActivity extends AppCompatActivity {
}
