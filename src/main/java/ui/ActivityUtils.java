/*
 * Static helper only; the private constructor prevents instances.
 */
package ui;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window set-up shared by the input screens.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * Keeps the soft keyboard closed until a field is touched, and lets the window shrink above it
     * so the fields and the button stay reachable while it is open.
     */
    public static void setup(Activity activity) {
        // The state flag and the adjust flag occupy separate bits of the soft input mode, so OR
        // combines them.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
