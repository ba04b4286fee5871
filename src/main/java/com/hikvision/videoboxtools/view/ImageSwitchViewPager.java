package com.hikvision.videoboxtools.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ImageSwitchViewPager extends ViewPager {
    private boolean isEnable = true;
    private GestureDetector detector;

    public ImageSwitchViewPager(Context context) {
        super(context);
        init();
    }

    public ImageSwitchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        detector = new GestureDetector(getContext(), new OnSimpleEventListener());
    }

    /**
     * This only stops paging, by intercept and in onTouchEvent. super is not called, so the view's
     * enabled state, its child touches and its taps are unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
        isEnable = enabled;
    }

    private OnClickListener mOnClickListener;

    /**
     * Kept here instead of on the view, so clicks come only from a confirmed single tap and never
     * from the end of a swipe.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnable ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return detector.onTouchEvent(ev) || (isEnable ? super.onTouchEvent(ev) : true);
    }

    // reports a confirmed single tap as a click
    private class OnSimpleEventListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(ImageSwitchViewPager.this);
            }
            return true;
        }

    }
}
