/*
 * Lets a WebView share vertical drags with a nested-scrolling parent: each move is offered to the
 * parent first, the page keeps what it can scroll, the rest goes back to the parent, and events
 * are shifted by however far the parent moved the view. Every NestedScrollingChild call goes
 * through one helper.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that takes part in nested scrolling.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    
	public NestedScrollWebView(Context context)	{
        super(context);
        initNestedScrollHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs)	{
        super(context, attrs);
        initNestedScrollHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedScrollHelper();

	}

    /**
     * Every constructor calls this, since all nested-scroll methods use childHelper and would
     * throw a NullPointerException with it null.
     */
    private void initNestedScrollHelper() {
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

	/**
	 * Y of the previous event, already corrected for parent movement, used to get each move's
	 * delta.
	 */
	private int lastTouchY;
	/**
	 * Total window shift caused by the parent during the current gesture; reset on each
	 * ACTION_DOWN and added to incoming events.
	 */
	private int nestedOffsetY;

	private NestedScrollingChildHelper childHelper;

	/**
	 * Out-arrays reused by every dispatch; only index 1, the vertical part, is read.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];

	@Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

	@Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

	@Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,	int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

	@Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

	@Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean returnValue = false;
		int y;
 
        // Copy made before ev is shifted; a move adds only its own parent offsets to it.
        MotionEvent vtev = MotionEvent.obtain(ev);
        int action = MotionEventCompat.getActionMasked(ev);
 
        if(action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        y = (int)ev.getY();
        ev.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, e.g. lastTouchY 500 and y 460 give 40.
                int deltaY = lastTouchY - y;
                if(dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Shifting lastTouchY by the parent's offset cancels the change the view's own
                // movement makes to the next event's y, so it is not read as a drag.
                lastTouchY = y - scrollOffset[1];
                // Clamped at the top only: with oldY 10 and deltaY -25, newScrollY is 0,
                // dyConsumed -10 and dyUnconsumed -15 goes to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // The WebView scrolls itself from the shifted copy, which is then recycled.
                returnValue = super.onTouchEvent(vtev);
                vtev.recycle();
                break;
            // A second finger, a lift or a cancel ends the nested scroll; other actions skip super
            // and return false.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;
        }
 
        return returnValue;
	}

	@Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

	@Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

	@Override
    public void stopNestedScroll() {
		childHelper.stopNestedScroll();
    }
	
}
