/*
 * Stands in for the SlidingMenu library's SlidingMenu, which no package registry serves: the menu
 * view lies behind the content, which slides right to show it and back to hide it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlidingMenu extends FrameLayout {

	/** Touch modes of the content: swipe from its left edge, swipe anywhere, no swipe. */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int SLIDE_DURATION = 250;

	private static final int FRAME_DELAY = 16;

	private final FrameLayout mViewBehind;

	private final FrameLayout mViewAbove;

	private final Scroller mScroller;

	private final Paint mFadePaint = new Paint();

	private final int mTouchSlop;

	private final int mMargin;

	private int mTouchModeAbove = TOUCHMODE_MARGIN;

	private int mShadowWidth;

	private Drawable mShadowDrawable;

	private int mBehindOffset;

	private float mFadeDegree;

	private boolean mMenuShowing;

	/** Left edge of the content: 0 shut, the menu width open. */
	private int mAboveX;

	private final Runnable mSlideStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				setAboveX(mScroller.getCurrX());
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	private float mDownX;

	private float mDownY;

	public SlidingMenu(Context context) {
		super(context);
		mViewBehind = new FrameLayout(context);
		mViewAbove = new FrameLayout(context);
		// the content is opaque, so the menu shows only where it slid away
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		mViewAbove.setBackgroundDrawable(a.getDrawable(0));
		a.recycle();
		mViewBehind.setVisibility(INVISIBLE);
		addView(mViewBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mViewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (48 * getResources().getDisplayMetrics().density);
	}

	public void setContent(View view) {
		mViewAbove.removeAllViews();
		mViewAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		mViewBehind.removeAllViews();
		mViewBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** The part of the content left in view while the menu shows. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams lp = (LayoutParams) mViewBehind.getLayoutParams();
		lp.rightMargin = mBehindOffset;
		mViewBehind.setLayoutParams(lp);
	}

	/** How dark (0 to 1) the menu is while shut; it brightens as it opens. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle() {
		mMenuShowing = !mMenuShowing;
		slideTo(mMenuShowing ? getMenuWidth() : 0);
	}

	private int getMenuWidth() {
		return Math.max(getWidth() - mBehindOffset, 0);
	}

	private void slideTo(int x) {
		removeCallbacks(mSlideStep);
		mViewBehind.setVisibility(VISIBLE);
		mScroller.startScroll(mAboveX, 0, x - mAboveX, 0, SLIDE_DURATION);
		post(mSlideStep);
	}

	private void setAboveX(int x) {
		mViewAbove.offsetLeftAndRight(x - mAboveX);
		mAboveX = x;
		mViewBehind.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// the content keeps its slide across layouts
		mViewAbove.offsetLeftAndRight(mAboveX);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// a menu opened before layout (or on rotation) keeps its place
		if (mMenuShowing && mScroller.isFinished()) {
			setAboveX(getMenuWidth());
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		int x = mAboveX;
		if (child == mViewBehind && mFadeDegree > 0 && getMenuWidth() > 0) {
			float shut = 1 - Math.min((float) x / getMenuWidth(), 1);
			mFadePaint.setColor(Color.argb((int) (mFadeDegree * shut * 255), 0, 0, 0));
			canvas.drawRect(0, 0, x, getHeight(), mFadePaint);
		} else if (child == mViewAbove && mShadowDrawable != null && x > 0) {
			mShadowDrawable.setBounds(x - mShadowWidth, 0, x, getHeight());
			mShadowDrawable.draw(canvas);
		}
		return more;
	}

	private boolean canSwipe() {
		return mTouchModeAbove == TOUCHMODE_FULLSCREEN
				|| mTouchModeAbove == TOUCHMODE_MARGIN && mDownX - mAboveX < mMargin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// a touch on the content of an open menu shuts it
			return mMenuShowing && mDownX >= mAboveX;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			return canSwipe() && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			// open menu: shut on any release; shut menu: open on a swipe to the right
			if (mMenuShowing || canSwipe() && ev.getX() - mDownX > mTouchSlop) {
				toggle();
			}
		}
		return true;
	}
}
