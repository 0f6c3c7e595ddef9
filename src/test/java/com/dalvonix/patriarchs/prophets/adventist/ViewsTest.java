package com.dalvonix.patriarchs.prophets.adventist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The two custom views: NestedScrollWebView hands a vertical drag to its nested scrolling parent;
 * MaxTextureSizeLinearLayout records the texture limits on its first hardware-accelerated draw.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A parent that takes vertical nested scrolls, eats half of each pre-scroll and records the rest. */
    static class Parent extends FrameLayout implements NestedScrollingParent {
        int preScrollDy;
        int unconsumedDy;

        Parent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            preScrollDy += dy;
            consumed[1] = dy / 2;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            unconsumedDy += dyUnconsumed;
        }
    }

    @Test
    public void webViewHandsAVerticalDragToItsParent() {
        Parent parent = new Parent(context);
        NestedScrollWebView web = new NestedScrollWebView(context);
        parent.addView(web);
        List<MotionEvent> pooledWhileHandled = engineTouches(web);
        long time = SystemClock.uptimeMillis();
        web.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 480, 0));
        assertTrue(web.hasNestedScrollingParent());
        web.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 50, 500, 0));
        assertTrue(web.hasNestedScrollingParent());
        assertEquals(-20, parent.preScrollDy);
        assertEquals(-10, parent.unconsumedDy);
        assertTrue(pooledWhileHandled.isEmpty());
        web.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 50, 500, 0));
        assertFalse(web.hasNestedScrollingParent());
    }

    /**
     * Puts a stand-in for the web engine's touch handling in front of the real one. The engine takes
     * events of its own from the pool; an event that it is handed and then gets back from the pool
     * was recycled too early, and is recorded.
     */
    private static List<MotionEvent> engineTouches(NestedScrollWebView web) {
        List<MotionEvent> pooled = new ArrayList<>();
        WebViewProvider provider = ReflectionHelpers.getField(web, "mProvider");
        WebViewProvider.ViewDelegate delegate = provider.getViewDelegate();
        Object engine = Proxy.newProxyInstance(ViewsTest.class.getClassLoader(), new Class<?>[]{WebViewProvider.ViewDelegate.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onTouchEvent")
                            && MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0) == args[0]) {
                        pooled.add((MotionEvent) args[0]);
                    }
                    return method.invoke(delegate, args);
                });
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(ViewsTest.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class},
                (proxy, method, args) -> method.getName().equals("getViewDelegate") ? engine : method.invoke(provider, args)));
        return pooled;
    }

    @Test
    public void layoutRecordsTextureLimitsOnItsFirstHardwareDraw() {
        TextureLimits.maxWidth = -1;
        TextureLimits.maxHeight = -1;
        MaxTextureSizeLinearLayout software = layout();
        software.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(-1, TextureLimits.maxWidth);
        assertEquals(-1, TextureLimits.maxHeight);
        assertTrue(software.willNotDraw());

        MaxTextureSizeLinearLayout layout = layout();
        assertFalse(layout.willNotDraw());
        layout.draw(new HardwareCanvas());
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    /**
     * A canvas that says it is hardware accelerated. RenderNode's recording canvas is one too, but
     * under Robolectric's legacy graphics its limits are 0 (native graphics has no Linux Arm library).
     */
    static class HardwareCanvas extends Canvas {
        HardwareCanvas() {
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }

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
    }

    private MaxTextureSizeLinearLayout layout() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        return layout;
    }
}
