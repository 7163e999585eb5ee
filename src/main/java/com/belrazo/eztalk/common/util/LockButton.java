/*
 * A button that accepts one click and then ignores further clicks for CLICK_LOCK_TIME (1000 ms). A
 * Handler on the calling thread clears the lock after that delay, and its press elevation
 * animation is removed.
 */
package com.belrazo.eztalk.common.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

public class LockButton extends Button {
    final private long CLICK_LOCK_TIME = 1000;
    private boolean clickLocked = false;

    public LockButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setStateListAnimator(null);
    }

    @Override
    public boolean performClick() {
        if (!clickLocked) {
            clickLocked = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickLocked = false;
                }
            }, CLICK_LOCK_TIME);
            // While the lock is set, the method returns false without calling the click listener;
            // the first click sets the lock and schedules its release.
            return super.performClick();
        }
        return false;
    }
}
