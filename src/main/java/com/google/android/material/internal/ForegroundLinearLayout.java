/*
 * Draws one foreground drawable on top of a LinearLayoutCompat's children and keeps that drawable
 * in step with the view. Its bounds are recomputed lazily in draw, only after layout or a size
 * change has raised foregroundBoundsChanged. The state, hotspot and jump overrides pass press and
 * focus changes on to it. setForeground registers the view as the drawable's callback and
 * verifyDrawable accepts it; together these let an animated or stateful foreground redraw itself.
 * Constructor attributes set the gravity, the drawable and whether the bounds include padding.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

/**
 * Layout that draws one foreground drawable over its children, placed by foregroundGravity inside
 * either the whole view or its padded area.
 */
public class ForegroundLinearLayout extends LinearLayoutCompat {
    /**
     * The drawable drawn over the children. While it is null nothing is drawn on top and the view
     * is marked as not drawing.
     */
    private Drawable foreground;
    /**
     * Reused in draw so that no Rect is allocated per frame. It holds the area the drawable is
     * placed in: either the whole view or its padded area.
     */
    private final Rect selfBounds = new Rect();
    /**
     * Reused output of Gravity.apply, holding the final bounds handed to the drawable.
     */
    private final Rect overlayBounds = new Rect();

    /**
     * FILL stretches the drawable over selfBounds whatever its intrinsic size.
     */
    private int foregroundGravity = Gravity.FILL;
    /**
     * True places the foreground over the full view, padding included. False keeps it inside the
     * padding.
     */
    protected boolean foregroundInPadding = true;

    /**
     * Dirty flag raised by onSizeChanged and onLayout, and cleared by draw once it has recomputed
     * the bounds.
     */
    boolean foregroundBoundsChanged = false;

    /**
     * Delegates with no default style attribute, so every value comes from the XML attributes and
     * the theme.
     */
    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        // The superclass draws the children first, so the foreground ends up on top of them.
        super.draw(canvas);

        if (this.foreground != null) {
            Drawable foreground = this.foreground;
            // Bounds are recomputed only after onLayout or onSizeChanged has raised this flag. A
            // drawable whose intrinsic size changes in between keeps its old bounds until the next
            // layout.
            if (this.foregroundBoundsChanged) {
                this.foregroundBoundsChanged = false;
                Rect selfBounds = this.selfBounds;
                Rect overlayBounds = this.overlayBounds;
                // Taken from the view's own edges, so both rectangles are in local coordinates
                // that start at 0,0.
                int w = getRight() - getLeft();
                int h = getBottom() - getTop();
                // Example: a 100x50 view gives 0,0,100,50 here. With 8px padding on every side,
                // the other branch gives 8,8,92,42.
                if (this.foregroundInPadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                }
                // Places a box of the drawable's intrinsic size inside selfBounds according to the
                // gravity, and writes the result into overlayBounds.
                Gravity.apply(this.foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                // Example: with FILL the bounds equal selfBounds. With CENTER, a 24x24 drawable in
                // 0,0,100,50 lands at 38,13,62,37, because (100-24)/2 = 38 and (50-24)/2 = 13.
                foreground.setBounds(overlayBounds);
            }
            // Drawn on every pass of draw, even when the bounds were not recomputed.
            foreground.draw(canvas);
        }
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        // Passes the touch point on, so a ripple-style foreground starts where the finger is.
        if (this.foreground != null) {
            this.foreground.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful drawable takes the new state. getDrawableState carries this view's
        // pressed, focused and similar flags.
        if (this.foreground != null && this.foreground.isStateful()) {
            this.foreground.setState(getDrawableState());
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Skips any state-change animation, so the foreground shows its final state at once.
        if (this.foreground != null) {
            this.foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The OR keeps a flag already raised by onSizeChanged, so a later unchanged layout does
        // not clear it before draw runs.
        this.foregroundBoundsChanged = changed | this.foregroundBoundsChanged;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size always marks the bounds stale, even when the layout that follows reports no
        // change.
        this.foregroundBoundsChanged = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Setting the same drawable again does nothing. The old drawable is detached and
        // unscheduled so it can no longer invalidate this view.
        if (this.foreground != drawable) {
            if (this.foreground != null) {
                this.foreground.setCallback(null);
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // Without this, the view may skip draw() and the foreground would never appear.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                // Once the foreground is removed, the view is marked as not drawing again.
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        if (this.foregroundGravity != gravity) {
            // An axis with no gravity bits set gets a default value. The result always has both a
            // horizontal and a vertical part.
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0) {
                // Example: CENTER_VERTICAL alone has no horizontal bits, so START is added. LEFT
                // alone has no vertical bits, so TOP is added.
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            this.foregroundGravity = gravity;
            if (this.foregroundGravity == Gravity.FILL && this.foreground != null) {
                Rect padding = new Rect();
                this.foreground.getPadding(padding);
            }
            requestLayout();
        }
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Gravity is read before the drawable is set. foregroundInPadding is read after it and
        // defaults to true.
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // Falls back to the field's current value, FILL, when the attribute is absent.
        this.foregroundGravity = a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable d = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (d != null) {
            // setForeground runs from the constructor, so the drawable already receives this
            // view's drawable state and callback here.
            setForeground(d);
        }
        this.foregroundInPadding = a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // The TypedArray is recycled only after every attribute has been read.
        a.recycle();
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the foreground's invalidations and scheduled frames through to this view.
        return super.verifyDrawable(who) || who == this.foreground;
    }
}
