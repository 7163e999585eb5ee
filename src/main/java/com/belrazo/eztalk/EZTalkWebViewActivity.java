/*
 * Shows a text file in a WebView as plain text. onCreate reads the file named by the filePath
 * extra and escapes it into a small HTML paragraph. Both the toolbar tap and the home menu item
 * close the screen.
 */
package com.belrazo.eztalk;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;

public class EZTalkWebViewActivity extends BaseActivity {
    private String logTag = "EZTalkWebViewActivity";
    /**
     * Callers put the file path in their intent under this extra name.
     */
    public static String extraFilePath = "filePath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logPageEntry(logTag, "onCreate");
        // 레이아웃 설정
        setContentView(R.layout.activity_eztalk_webview);
        // 툴바 설정
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // 뒤로 상단 좌측 버튼 리스너
        myToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // 파일경로
        final String sFilePath = getIntent().getStringExtra(extraFilePath);
        String sFileData = ChatCommonHelper.readFile(sFilePath);
        // 페이지 로딩
        sFileData = sFileData.replace("<", "&lt;");
        // Angle brackets are escaped before the <br /> tags are added; if the order were reversed,
        // the inserted tags would be escaped too and would show as text.
        sFileData = sFileData.replace(">", "&gt;");
        sFileData = sFileData.replace("\n", "<br />");
        // loadData treats its input like a URL, so an unescaped # would be read as the start of a
        // fragment and cut off the text that follows.
        sFileData = sFileData.replace("#", "%23");

        WebView cWebView = findViewById(R.id.wv_txtviewer);
        cWebView.loadData("<p style='font-size:16px;'>" + sFileData + "</p>", "text/html; charset=UTF-8", null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar cActionBar = getSupportActionBar();
        // 앱 타이틀
        cActionBar.setTitle(R.string.menu_title_webview);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 툴바의 왼쪽 상단 아이콘 클릭시
            case android.R.id.home:
                // Selecting the up arrow closes the screen directly instead of going through back
                // handling.
                this.finish();
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        AppLog.logPageEntry(logTag, "onUserLeaveHint");
        super.onUserLeaveHint();
    }
}
