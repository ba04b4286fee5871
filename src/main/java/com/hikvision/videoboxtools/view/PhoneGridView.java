/*
 * A grid that passes fast horizontal flings to an OnListTouchListener instead of acting on them
 * itself. Every touch event goes through a GestureDetector first. When the listener accepts a
 * fling, the grid receives a cancel in place of that event; all other events reach normal GridView
 * handling.
 */
package com.hikvision.videoboxtools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.GridView;

public class PhoneGridView extends GridView {
    private GestureDetector gd;
    private OnListTouchListener listener;

    public PhoneGridView(Context context) {
        super(context);
        init(context);
    }

    public PhoneGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhoneGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        gd = new GestureDetector(context, new MyGestureDetector());
    }

    public OnListTouchListener getListener() {
        return listener;
    }

    public void setListener(OnListTouchListener listener) {
        this.listener = listener;
    }

    /**
     * When the listener takes a fling, false is returned and GridView gets a cancel in place of
     * that event, so the grid does not also scroll from it, nor keep its item pressed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (gd.onTouchEvent(ev)) {
            // A copy is cancelled and then recycled, so the original event, which belongs to the
            // caller, is left unchanged.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return false;
        }
        return super.onTouchEvent(ev);
    }

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handle = false;
            if (listener != null) {
                float absx = Math.abs(velocityX);
                float absy = Math.abs(velocityY);
                // The fling must be more horizontal than vertical and faster than BASE_DIS:
                // velocityX -1500 with velocityY 300 qualifies, while velocityX 800 does not.
                if (absx > absy && absx > OnListTouchListener.BASE_DIS) {
                    handle = listener.onFling(velocityX);
                }
            }
            // Returning the listener's answer lets it decline a fling, which then reaches normal
            // GridView handling.
            return handle;
        }
    }
}
