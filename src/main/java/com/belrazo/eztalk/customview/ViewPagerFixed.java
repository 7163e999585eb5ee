/*
 * Swallows the IllegalArgumentException that the pager's touch handling can throw, in both touch
 * entry points, so a faulty event is simply reported as not handled.
 */
package com.belrazo.eztalk.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for zoomable pages. A pinch on a zoomed image can end with a pointer index that the
 * pager no longer tracks, and ViewPager then throws IllegalArgumentException ("pointerIndex out of
 * range"); such an event is dropped instead of ending the app.
 */
public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * On failure false is returned, so the pager does not take the gesture over and the event
     * stays with the page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
