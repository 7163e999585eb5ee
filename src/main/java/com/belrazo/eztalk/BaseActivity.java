/*
 * Base for the app's screens. In attachBaseContext it rebuilds the context with the user's locale,
 * before any resources load. In onCreate it sends a user with no session user id to the splash
 * screen. It also keeps a shared static list of live activities, adding each one in onCreate and
 * removing it in onDestroy. On every resume it keeps the soft keyboard hidden and checks device
 * registration, and each layout set through setContentView is passed to
 * ChatCommonHelper.onViewHidden.
 */
package com.belrazo.eztalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;
import app.chat.common.UserSession;
import app.db.ChatDatabase;
import app.security.Logger;

public class BaseActivity extends AppCompatActivity {
    // 로그 태그
    private String logTag = "AppCompatActivityBase";
    // 설정 세팅
    protected ChatDatabase settings = ChatDatabase.getInstance();
    // 액티비티 스택
    public static ArrayList<Activity> activityStack = new ArrayList<Activity>();
    /**
     * Runs before onCreate and before any resource lookup, so strings and layouts in the activity
     * resolve with the stored user locale; Locale.setDefault also changes the process-wide default
     * used for formatting.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.debug("AppCompatActivityBase attachBaseContext");
        // 언어 세팅
        Locale cLocale = ChatCommonHelper.getUserLocale(newBase);
        Locale.setDefault(cLocale);
        // 설정 바꾸기
        Configuration mainConfig = new Configuration();
        // 7.0 이상 버전
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mainConfig.setLocale(cLocale);
        else
            mainConfig.locale = cLocale;
        // The new Configuration carries only the locale, and the context built from it replaces
        // newBase as this activity's base.
        super.attachBaseContext(newBase.createConfigurationContext(mainConfig));

    }

    /**
     * Subclasses call this first, and their own onCreate code keeps running after it returns, even
     * when the redirect below has called finish().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logPageEntry(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        // 로그인 되지 않은 상태라면... 로그인 화면으로 이동함.
        if(TextUtils.isEmpty(UserSession.userId)) {
            Logger.debug("AppCompatActivityBase from ActivityBase");
            Intent intent = new Intent(this, EZTalkSplashActivity.class);
            // The splash screen receives the not-logged-in message under the ALERT_MESSAGE extra.
            intent.putExtra("ALERT_MESSAGE", getString(R.string.common_go_login_not_work));
            startActivity(intent);
            finish();
        }
        // 나중에 일괄적으로 finish() 해주기 위해 ArrayList에 해당 Activity를 넣어준다.
        activityStack.add(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only DISPLAY_HOME_AS_UP is kept in the display options, so the title is hidden and the
        // up arrow is shown on every screen that has an action bar.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Paired with the add in onCreate, so activityStack holds only activities that have not been
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        // 스택에서 현재 액티비티를 제거한다.
        activityStack.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChatCommonHelper.getPref(this, "lockenable", false);
    }

    @Override
    protected void onRestart() {
        AppLog.logPageEntry(logTag, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        AppLog.logPageEntry(logTag, "onResume");
        super.onResume();
        // 잠금 세팅시
        if(ChatCommonHelper.getPref(this, "lockenable", false)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // 기기 등록 여부 체크
        Logger.debug("GET CHK REGIST DEVICE RESULT :");
        // Runs on every resume, so registration is checked again whenever a screen comes back to
        // the front.
        ChatCommonHelper.checkRegistDevice(this);

        // Keeps the keyboard closed when a screen reopens, even if an input field has focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public void setContentView(int layoutResID) {
        // Every layout set through this method, including the one set by subclasses, gets its
        // decor view passed to onViewHidden.
        super.setContentView(layoutResID);
        // 뷰 나타지 않게 처리
        ChatCommonHelper.onViewHidden(this, getWindow().getDecorView());
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
