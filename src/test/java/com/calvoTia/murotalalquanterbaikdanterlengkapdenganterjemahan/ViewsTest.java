/*
 * Tests three custom views directly, without an activity. AspectRatioImageView is checked on
 * measurement, MaxTextureSizeLinearLayout on capturing texture limits from a hardware canvas, and
 * NestedScrollWebView on passing a drag it cannot use to a nested-scrolling parent. ScrollParent
 * records that hand-off.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewFitsItsHeightToItsWidth() {
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width").build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOfAHardwareCanvas() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // onDraw is called directly with a canvas that overrides only the three queries the layout
        // reads.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        // The limits land in static fields of TextureLimits, so they hold for the whole process
        // and are visible to other tests.
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // Once the limits are recorded, the layout turns off its own drawing.
        assertTrue(layout.willNotDraw());
    }

    /** A parent that takes part in vertical nested scrolls and notes what its child reports. */
    static class ScrollParent extends FrameLayout {
        int dyConsumed;
        int dyUnconsumed;

        ScrollParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Only a purely vertical scroll is accepted, which is what lets the web view's nested
            // scroll find this parent.
            return axes == View.SCROLL_AXIS_VERTICAL;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                int dyUnconsumed) {
            // The values add up across calls, so a drag spread over several moves shows its total.
            this.dyConsumed += dyConsumed;
            this.dyUnconsumed += dyUnconsumed;
        }
    }

    @Test
    public void nestedScrollWebViewHandsTheDragItCannotScrollToItsParent() {
        ScrollParent parent = new ScrollParent(context);
        NestedScrollWebView webView = new NestedScrollWebView(context, null);
        parent.addView(webView);
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN at y=500 starts the view's vertical nested scroll.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 500, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // Dragging down at the top: the view can't scroll above 0, so all 30 px go to the parent.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 530, 0));
        assertEquals(0, parent.dyConsumed);
        // The scroll delta is the previous y minus the new y, 500 − 530 = −30. At scrollY 0 the
        // view consumes nothing, so all −30 is reported as unconsumed.
        assertEquals(-30, parent.dyUnconsumed);
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 530, 0));
        // ACTION_UP ends the nested scroll, so the view no longer has a nested-scrolling parent.
        assertFalse(webView.hasNestedScrollingParent());
    }
}
