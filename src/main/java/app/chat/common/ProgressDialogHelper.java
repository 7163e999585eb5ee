/*
 * Shows a single full-screen progress overlay on top of an activity's window, with a message, a
 * bar and percent and ratio text, and removes it again. show first dismisses any earlier overlay.
 * Then, on the UI thread, it inflates the content view once, sizes it to at most 80% of the screen
 * width, resets text and progress, and adds the overlay to the window's root view while blocking
 * touches. updateProgress and setMessage change the views in place and do nothing until the views
 * exist. All state lives in the lazily created instance and is reused across shows.
 */
package app.chat.common;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.security.Logger;
import com.belrazo.eztalk.R;

/**
 * 로딩중일때 표시하는 다이얼로그에 대한 헬퍼 클래스(1개만 존재하도록 싱글톤으로 생성)
 */

public class ProgressDialogHelper {
    /**
     * Created on the first getInstance call. The inflater and views are built from the activity
     * current at that time and reused by later shows.
     */
    private static ProgressDialogHelper instance;
    private ViewGroup rootView;
    private LayoutInflater inflater;
    private View contentView;
    private RelativeLayout overlay;
    private TextView messageView;
    private ProgressBar progressBar;
    private TextView percentView;
    private TextView ratioView;
    private RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private Window window;
    private int dialogWidth;
    private Activity activity;

    private ProgressDialogHelper() {
    }

    public static ProgressDialogHelper getInstance() {
        if (instance == null) {
            instance = new ProgressDialogHelper();
        }
        return instance;
    }

    public void updateProgress(final int progress) {
        if (progressBar == null || percentView == null || ratioView == null) {
            return;
        }

        progressBar.setProgress(progress);

        // The float division and the multiply by 100 cancel out, so the percent equals progress:
        // 42 gives "42%" and "42/100".
        String percentText = (int) ((float) progress / 100 * 100) + "%";
        String progressText = progress + "/100";

        percentView.setText(percentText);
        ratioView.setText(progressText);
    }

    /**
     * 다이얼로그 표시
     */
    public void show(Activity context) {
        // 이미 표시된 다이얼로그가 있을 경우 제거 후 다시 표시
        dismiss();

        // Everything below touches views, so it runs through runOnUiThread. That runs it at once
        // on the UI thread, or posts it there otherwise.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Recorded so that dismiss can later post to this activity's UI thread and
                    // clear its window flag.
                    activity = context;
                    window = activity.getWindow();
                    // The window ignores all touches while the overlay shows, and dismiss clears
                    // the flag again.
                    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    // The root of the content view is the top of the activity's view tree, so the
                    // overlay is added above everything in it.
                    rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

                    // 다이얼로그 생성하기 위한 레이아웃 inflater 생성(한번 생성된 후 재사용)
                    if (inflater == null) {
                        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    }

                    // 다이얼로그에 보여질 View 생성
                    // contentView가 없거나 contentView를 구성하는 뷰 중 하나라도 없을 경우 contentView 다시 생성
                    if (contentView == null || messageView == null || progressBar == null || percentView == null || ratioView == null) {
                        contentView = inflater.inflate(R.layout.custom_progress_dialog_horizontal, null);
                        messageView = contentView.findViewById(R.id.tv_content);
                        progressBar = contentView.findViewById(R.id.pb_loading);
                        percentView = contentView.findViewById(R.id.tv_percent);
                        ratioView = contentView.findViewById(R.id.tv_ratio);
                        dialogWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.8f);
                    }

                    // 다이얼로그 너비가 기기너비의 80% 보다 넓을 경우 80%로 조정
                    int DIALOG_WIDTH_80PERCENT = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.8f);
                    // Example: a 1080-pixel-wide display gives 864. Because this takes the
                    // minimum, dialogWidth can shrink when the screen narrows, but it only grows
                    // again once the content view is re-inflated.
                    dialogWidth = Math.min(dialogWidth, DIALOG_WIDTH_80PERCENT);

                    if (contentView.getLayoutParams() == null) {
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        contentView.setLayoutParams(params);
                    } else {
                        contentView.getLayoutParams().width = dialogWidth;
                    }

                    // Clears the message and progress left from a previous show, since the views
                    // are reused.
                    setMessage("");
                    updateProgress(0);

                    // The content view is attached only when the overlay is first built, and later
                    // shows reuse that overlay as it is.
                    if (overlay == null) {
                        overlay = new RelativeLayout(activity);
                        overlay.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.progress_dialog_background));
                        overlay.setGravity(Gravity.CENTER);
                        overlay.addView(contentView);
                        overlay.setVisibility(View.VISIBLE);
                    }

                    // dismiss can null the params, so they are recreated before adding.
                    if (layoutParams == null) {
                        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }

                    rootView.addView(overlay, layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * 다이얼로그 닫기
     */
    public void dismiss() {
        try {
            // Until a show has recorded an activity, this does nothing.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 다이얼로그가 표시 중일 경우에만 삭제 처리
                        if (overlay != null && rootView != null) {
                            rootView.removeView(overlay);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            setMessage("");
                            updateProgress(0);
                            // Nulling rootView makes a repeated dismiss skip removal. The overlay,
                            // views and inflater are kept for the next show.
                            rootView = null;
                            // 다이얼로그가 없을 경우 context내 모든 정보를 초기화(기기 메모리 관리)
                        } else if (overlay == null) {
                            // Runs when an activity was recorded but no overlay was built. It
                            // drops the cached inflater and views so the next show rebuilds them.
                            inflater = null;
                            contentView = null;
                            overlay = null;
                            layoutParams = null;
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * 다이얼로그에 표시되는 문구 변경
     */
    public void setMessage(String message) {
        // A null message leaves the current text unchanged.
        if (messageView != null && message != null) {
            messageView.setText(message);
        }
    }
}
