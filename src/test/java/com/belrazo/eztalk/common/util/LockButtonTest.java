package com.belrazo.eztalk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** After one click the button ignores clicks for 1000 ms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockButtonTest {
    private int clicks;

    @Test
    public void ignoresClicksForOneSecond() {
        LockButton button = new LockButton(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        button.setOnClickListener(v -> clicks++);
        button.performClick();
        assertFalse(button.performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        button.performClick();
        assertEquals(1, clicks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        button.performClick();
        assertEquals(2, clicks);
    }
}
