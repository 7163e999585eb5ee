/*
 * Invisible view that infers soft-keyboard visibility from its own resizes: each size change
 * compares the expected usable screen height with the visible window frame and the new height, and
 * fires the shown or hidden listener on a state transition. The keyboardShown flag makes each
 * change notify once rather than on every resize.
 */
package app.security;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class KeyboardVisibilityView extends View {

    private OnShownKeyboardListener shownListener;
    private OnHiddenKeyboardListener hiddenListener;
    /**
     * Tracks the last state reported, so repeated resizes in the same state raise no callback.
     */
    private boolean keyboardShown;

    public interface OnHiddenKeyboardListener {
        void onHidden();
    }

    public interface OnShownKeyboardListener {
        void onShown();
    }

    public KeyboardVisibilityView(Context context) {
        this(context, null);
        keyboardShown = false;
    }

    public KeyboardVisibilityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
        this.hiddenListener = listener;
    }

    public void setOnShownKeyboard(OnShownKeyboardListener listener) {
        this.shownListener = listener;
    }

    /**
     * Notify the listener immediately when the soft keyboard has been hidden.
     */
    public void notifyHidden() {
        if (hiddenListener != null) {
            hiddenListener.onHidden();
        }
    }

    /**
     * Notify the listener immediately when the soft keyboard has been shown.
     */
    public void notifyShown() {
        if (shownListener != null) {
            shownListener.onShown();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {

        // The cast requires the view to live in an Activity context; other contexts throw
        // ClassCastException.
        Activity activity = (Activity) getContext();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int maxDiff = 0;
        // Difference in pixels above which the keyboard counts as shown: 200 on displays taller
        // than 2559 px, 113 otherwise.
        if (metrics.heightPixels > 2559) {
            maxDiff = 200; // WQUAD HD
        } else {
            maxDiff = 113;
        }

        /** modify to work properly in Navigation Bar enabled device **/
        DisplayMetrics ds = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(ds);
        int screenHeightWithoutStatusBar = ds.heightPixels;

        activity.getWindowManager().getDefaultDisplay().getRealMetrics(ds);
        int realHeight = ds.heightPixels;
        // Usable height comes from getMetrics and full height from getRealMetrics, so a positive
        // difference is the navigation bar, e.g. 2040 minus 1920 gives 120.
        int navBarSize = realHeight - screenHeightWithoutStatusBar;

        int totalHeightWithoutStatusBar = screenHeightWithoutStatusBar;
        if (navBarSize > 0) {
            totalHeightWithoutStatusBar = metrics.heightPixels - navBarSize;
        }
        /** modify to work properly in Navigation Bar enabled device **/

        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // Example: total 1920, frame top 72 and view height 1000 give 848, above 113, so the
        // keyboard is reported shown.
        int heightDiff = totalHeightWithoutStatusBar - r.top - h;

        if (heightDiff > maxDiff && !keyboardShown) {
            keyboardShown = true;
            notifyShown();
        } else if (heightDiff < maxDiff && keyboardShown) {
            keyboardShown = false;
            notifyHidden();
        }
        super.onSizeChanged(w, h, ow, oh);
    }
}
