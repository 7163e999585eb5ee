/*
 * Lays adapter items out in one row that can be wider than the view itself. Each measure rebuilds
 * the children from the adapter when dataChanged is set, gives every child its natural or fixed
 * width and stores their sum as contentWidth. Every scroll position is clamped to the range from 0
 * to contentWidth minus the inner width. A GestureDetector sees all touches: a drag scrolls
 * directly, a fling drives the Scroller that computeScroll reads frame by frame, and
 * scrollToOffset waits in pendingOffset until onLayout can apply it.
 */
package com.belrazo.eztalk.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Adapter view that lays its items out in one horizontal row (department breadcrumb, selected
 * users). The row scrolls sideways by drag or fling; a tap on an item reports it to the
 * OnItemClickListener like a ListView does.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Starts true, so the first measure builds the children.
     */
    private boolean dataChanged = true;
    // Content width of all items, without padding
    private int contentWidth = 0;
    // Offset asked for by scrollToOffset before the row was laid out; -1 when none
    private int pendingOffset = -1;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * Both events only mark the data as changed and ask for a layout; the children are rebuilt in
     * the next onMeasure or onLayout.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling, and returning true makes dispatchTouchEvent report the
                // gesture as handled, so the following events keep coming.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A drag that is mostly horizontal keeps the parent from taking over the touch
                // stream.
                if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is positive when the finger moves left; for example, scrollX 40 and a
                // 15 px drag to the left give 55, then clamped.
                scrollTo(clamp(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because scrollX grows opposite to the finger, and the
                // bounds 0 to getMaxScrollX keep the fling inside the row.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children sit at unscrolled positions, so scrollX is added to the tap; for
                // example, a tap at 30 with scrollX 120 hits content x 150, and the child index
                // equals the adapter position.
                int x = (int) e.getX() + getScrollX();
                int y = (int) e.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            // The old adapter's changes must no longer trigger rebuilds of this view.
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        dataChanged = true;
        // A new adapter always starts at the beginning of the row.
        scrollTo(0, 0);
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Single row without selection; scroll the item into view instead
        if (position >= 0 && position < getChildCount()) {
            // Children start at paddingLeft, so subtracting it scrolls the item to the left edge
            // of the inner area; positions outside the children are ignored.
            scrollTo(clamp(getChildAt(position).getLeft() - getPaddingLeft()), 0);
        }
    }

    /**
     * Scrolls so that the given content offset (in px from the start of the row) ends at the right
     * edge, e.g. the estimated width of the breadcrumb shows its last item.
     */
    public void scrollToOffset(int offset) {
        // The clamp needs the width and the current contentWidth, so until a finished layout
        // provides them the offset is stored and onLayout applies it.
        if (getWidth() == 0 || dataChanged || isLayoutRequested()) {
            pendingOffset = offset;
            return;
        }
        pendingOffset = -1;
        scroller.forceFinished(true);
        // For example, width 300 with padding 10 and 10 gives an inner width of 280, so offset 500
        // scrolls to 220; an offset below 280 clamps to 0.
        scrollTo(clamp(offset - (getWidth() - getPaddingLeft() - getPaddingRight())), 0);
    }

    private int getMaxScrollX() {
        // For example, contentWidth 500 and an inner width of 280 allow 220; content narrower than
        // the view allows 0.
        return Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, getMaxScrollX()));
    }

    private void rebuildChildren() {
        // Children are rebuilt from the adapter, reusing the old view of the same position
        View[] oldViews = new View[getChildCount()];
        for (int i = 0; i < oldViews.length; i++) {
            oldViews[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        // A null adapter leaves the row empty.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View convertView = i < oldViews.length ? oldViews[i] : null;
            View child = adapter.getView(i, convertView, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Items without params get WRAP_CONTENT, because onMeasure reads params.width and
            // params.height.
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // addViewInLayout with preventRequestLayout adds the child during measure or layout
            // without asking for another layout.
            addViewInLayout(child, -1, params, true);
        }
        dataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            rebuildChildren();
        }
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int totalWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Only a fixed width is exact; WRAP_CONTENT and MATCH_PARENT are measured UNSPECIFIED,
            // so items keep their natural width and the row may exceed the view.
            int childWidthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height);
            child.measure(childWidthSpec, childHeightSpec);
            totalWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        contentWidth = totalWidth;
        // For example, an AT_MOST limit of 300 and children totalling 520 measure the view at 300,
        // which leaves room to scroll.
        int width = resolveSize(totalWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(maxHeight + verticalPadding, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When the data changed after the last measure, the children are rebuilt and measured
        // again at the current size, so the positions and contentWidth below match them.
        if (dataChanged) {
            rebuildChildren();
            measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // A pending offset is used once and then cleared; otherwise a scroll left beyond a smaller
        // row is pulled back, for example 220 to 100 when the maximum drops to 100.
        if (pendingOffset >= 0) {
            int offset = pendingOffset;
            pendingOffset = -1;
            scrollTo(clamp(offset - (getWidth() - getPaddingLeft() - getPaddingRight())), 0);
        } else if (getScrollX() != clamp(getScrollX())) {
            scrollTo(clamp(getScrollX()), 0);
        }
    }

    @Override
    public void computeScroll() {
        // While a fling runs, every frame takes the scroller's clamped position and asks for the
        // next frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event, even ones a child consumes; the event counts as handled
        // when either the children or the detector took it.
        boolean handled = gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) || handled;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends any fling so that no scroll frames run after the view has left the window.
        scroller.forceFinished(true);
        super.onDetachedFromWindow();
    }
}
