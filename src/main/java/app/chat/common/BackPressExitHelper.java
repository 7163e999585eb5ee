/*
 * Implements press-back-twice-to-exit. A first press arms a two-second window and calls
 * onExitPending. A second press inside that window calls onExit and cancels the notice toast.
 */
package app.chat.common;

import android.app.Activity;
import android.widget.Toast;

import com.belrazo.eztalk.R;

/**
 * 2번 뒤로가기 버튼으로 종료할때 사용
 */
public class BackPressExitHelper {
    private long lastBackPressTime = 0;
    private long intervalMillis = 2000;
    private Activity activity;
    private Toast toast;

    public BackPressExitHelper(Activity activity) {
        this.activity = activity;
    }

    public void handleBackPress(BackPressListener backPressListener) {
        // 처음 눌렀을때
        if (System.currentTimeMillis() > lastBackPressTime + intervalMillis) {
            // Example: with last press time 0, a press at 10000 ms exceeds 2000, so it counts as a
            // first press. A press at 11500 is within 12000 and exits; one at 12500 starts over.
            lastBackPressTime = System.currentTimeMillis();
            backPressListener.onExitPending();
            return;
        }

        // 두 번째 눌렀을때
        if (System.currentTimeMillis() <= lastBackPressTime + intervalMillis) {
            backPressListener.onExit();
            // toast is only assigned in showExitNotice, so that must have been called before a
            // second press reaches here.
            toast.cancel();
        }
    }

    public void resetBackPress() {
        lastBackPressTime = 0;
    }

    public void showExitNotice() {
        toast = Toast.makeText(activity, activity.getString(R.string.back_press_notice), Toast.LENGTH_SHORT);
        toast.show();
    }

    public interface BackPressListener {
        void onExitPending();
        void onExit();
    }
}
