/*
 * Base activity that builds every subclass's context with the user's chosen locale and, after each
 * setContentView, passes the decor view to ChatCommonHelper.onViewHidden.
 */
package com.belrazo.eztalk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import app.chat.common.ChatCommonHelper;
import app.db.ChatDatabase;
import app.security.Logger;

/**
 * Same locale handling and setContentView hook as BaseActivity, without the login check or
 * activityStack tracking.
 */
public class LocaleBaseActivity extends AppCompatActivity {
    /**
     * The shared ChatDatabase instance, taken when the activity is constructed and left for
     * subclasses to use.
     */
    protected ChatDatabase settings = ChatDatabase.getInstance();
    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.debug("CommonActivityBase attachBaseContext");
        Locale cLocale = ChatCommonHelper.getUserLocale(newBase);
        // Setting the default also makes locale-dependent formatting across the process follow the
        // user's choice.
        Locale.setDefault(cLocale);

        // A fresh Configuration carries only the locale, so the overriding context changes that
        // value and keeps the rest from newBase.
        Configuration mainConfig = new Configuration();

        // 7.0 이상 버전
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mainConfig.setLocale(cLocale);
        else
            mainConfig.locale = cLocale;

        // Without this overridden context, resources would resolve with the system locale.
        super.attachBaseContext(newBase.createConfigurationContext(mainConfig));
    }

    @Override
    public void setContentView(int layoutResID) {
        // onViewHidden must follow inflation so the decor view already holds the layout.
        super.setContentView(layoutResID);
        // 뷰 나타지 않게 처리
       ChatCommonHelper.onViewHidden(this, getWindow().getDecorView());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
