/*
 * WebView that acts as a nested-scrolling child so a scrolling parent can share its vertical
 * drags. In onTouchEvent a down starts a vertical nested scroll, and each move is offered to the
 * parent before and after the page's own scroll. Up, cancel or a second pointer ends the nested
 * scroll. Events are shifted by what the parent consumed before WebView sees them. All
 * NestedScrollingChild calls forward to a helper built in the constructors.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG =
            NestedScrollWebView.class.getSimpleName();
    /**
     * Finger Y from the previous event, corrected by the parent's shifts; each move's delta is
     * measured from it.
     */
    private int lastMotionY;
    private NestedScrollingChildHelper scrollHelper;
    /**
     * Reused output arrays for the helper's dispatch calls, so no array is allocated per move
     * event.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    /**
     * Total vertical shift the parent has applied since the last ACTION_DOWN; it is added to each
     * incoming event.
     */
    private int nestedYOffset;

    public NestedScrollWebView(Context context, AttributeSet attrs){
        super(context, attrs);
        initScrollHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollHelper();
    }

    /**
     * The helper must exist before setNestedScrollingEnabled, because the override below delegates
     * to it.
     */
    private void initScrollHelper() {
        scrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }


    /**
     * The NestedScrollingChild methods forward to the helper; has-parent, start and stop pass
     * TYPE_TOUCH as the input type.
     */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        int action = event.getActionMasked();

        // The copy is taken before the offset below; on a move it is the event WebView receives.
        MotionEvent trackedEvent = MotionEvent.obtain(event);

        if (action == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }

        // Y is read before the shift, so deltas use the raw finger position.
        int y = (int) event.getY();
        event.offsetLocation(0, nestedYOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;

                // Dispatch nested scroll started
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);

                ret = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                ret = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastMotionY 500 and y 480 give 20.
                int deltaY = lastMotionY - y;

                // Dispatch scroll consumed
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    deltaY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollConsumed[1]);
                    nestedYOffset += scrollConsumed[1];
                }

                int oldY = getScrollY();
                // Clamped at the top: oldY 10 and deltaY -30 give newScrollY 0, dyConsumed -10 and
                // dyUnconsumed -20. The unconsumed part is offered to the parent next.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                lastMotionY = y - scrollConsumed[1];

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
                    lastMotionY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollConsumed[1]);
                    nestedYOffset += scrollConsumed[1];
                }

                // The page actually scrolls here, from the shifted copy, which is then recycled.
                ret = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;
        }

        // Any action not listed leaves ret false without calling WebView.
        return ret;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enable) {
        scrollHelper.setNestedScrollingEnabled(enable);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        scrollHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
