/*
 * Scrolls its one child in both directions by dragging. It intercepts a gesture only once the
 * finger has moved past the touch slop, and then turns each move into a clamped scrollTo. mLastX
 * and mLastY carry the last touch point from onInterceptTouchEvent into onTouchEvent, so the first
 * scroll step counts from the down point. The static CustomizedMemeView.touchingMeme flag is
 * checked on every event, so a sticker drag never scrolls the photo. smoothScrollTo starts
 * mScroller, and computeScroll advances it on each frame.
 */
package com.oblatia.selfiememe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Holds one child, which may be larger than this view both ways, and scrolls it horizontally and
 * vertically by dragging. While a sticker is being touched (CustomizedMemeView.touchingMeme) it
 * leaves the touch to the sticker.
 */
public class TwoDScrollView extends FrameLayout {

	private final Scroller mScroller;
	/**
	 * Density-scaled distance in pixels; movement within it stays a tap for the child.
	 */
	private final int mTouchSlop;
	private float mLastX, mLastY;

	public TwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The child takes the size it wants, however large.
	 */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		// UNSPECIFIED on both axes lets the child grow past this view, which is what gives it room
		// to scroll. Margins and padding play no part in the size.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (CustomizedMemeView.touchingMeme)
			return false;

		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The down event itself is never intercepted, so the child still receives it and can
			// take a tap. forceFinished stops any smooth scroll that is running.
			mLastX = ev.getX();
			mLastY = ev.getY();
			mScroller.forceFinished(true);
			return false;
		}
		// Takes the gesture over from the photo once it is a drag rather than a tap.
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& (Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (CustomizedMemeView.touchingMeme)
			return false;

		// The scroll moves opposite to the finger: going from x 300 to 260 scrolls 40 px further
		// right.
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE)
			scrollTo(getScrollX() + (int) (mLastX - ev.getX()), getScrollY() + (int) (mLastY - ev.getY()));
		// Updated on every event, so each move scrolls only by the distance since the previous
		// one.
		mLastX = ev.getX();
		mLastY = ev.getY();
		// Returning true keeps the rest of the gesture coming here.
		return true;
	}

	/**
	 * Scrolls no further than the child's edges.
	 */
	@Override
	public void scrollTo(int x, int y) {
		if (getChildCount() == 0)
			return;
		View child = getChildAt(0);
		// The largest scroll is the child's size minus the inner size of this view, never below 0.
		// A 564 px child in a 320 px view without padding allows 244; a smaller child allows none.
		int maxX = Math.max(0, child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
		int maxY = Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
		// Every scroll path passes through here: drags, the Scroller and the framework.
		super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
	}

	public void smoothScrollTo(int x, int y) {
		// startScroll takes distances, not targets. postInvalidate leads to a redraw, which calls
		// computeScroll.
		mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset stays true while the animation runs. Each step goes through the
		// clamped scrollTo and asks for another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
