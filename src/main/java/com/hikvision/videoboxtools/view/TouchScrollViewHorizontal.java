/*
 * Shows a horizontal scroll-bar image and turns sideways finger drags into scaled offsets for a
 * listener. Each touch event first fires the no-argument callback. A drag runs from ACTION_DOWN to
 * ACTION_UP, and each ACTION_MOVE in between reports a tenth of the X movement, but only once that
 * tenth reaches one pixel. The image is decoded and sized on the first draw, from the view's
 * laid-out width and height.
 */
package com.hikvision.videoboxtools.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.util.ImageUtil;

public class TouchScrollViewHorizontal extends View {

    public TouchScrollViewHorizontal(Context context) {
        super(context);
    }

    public TouchScrollViewHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchScrollViewHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 偏移
     */
    private float dy = 0;
    private float dx = 0;
    private float startx = 0;
    private Bitmap scroll = null;
    private TranslateAnimation animation = null;

    /**
     * Drives the outer field dy from one absolute value to another, redrawing on each frame rather
     * than transforming the view.
     */
    public class TranslateAnimation extends Animation {

        private float mFromYDelta;
        private float mToYDelta;

        private int mFromYType = ABSOLUTE;
        private int mToYType = ABSOLUTE;
        private float mFromYValue = 0;
        private float mToYValue = 0;

        public TranslateAnimation(float fromYDelta, float toYDelta) {
            mFromYValue = fromYDelta;
            mToYValue = toYDelta;
            mFromYType = ABSOLUTE;
            mToYType = ABSOLUTE;

        }

        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Equal end points leave nothing to animate, so the animation is cleared and the outer
            // field is set to null.
            if (mFromYDelta == mToYDelta) {
                clearAnimation();
            } else {
                dy = mFromYDelta + (mToYDelta - mFromYDelta) * interpolatedTime;
                postInvalidate();
            }

        }

        /**
         * 初始化
         *
         * @param width
         * @param height
         * @param parentWidth
         * @param parentHeight
         */
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // With both types ABSOLUTE, resolveSize hands back the stored values, whatever the
            // view and parent sizes are.
            mFromYDelta = resolveSize(mFromYType, mFromYValue, height, parentHeight);
            mToYDelta = resolveSize(mToYType, mToYValue, height, parentHeight);

        }

    }

    /**
     * Moves are handled only while isScrolling is set by DOWN. lastx holds the X at which the last
     * reported offset was measured.
     */
    private boolean isScrolling = false;
    private float downx = -1;
    private float lastx = 0;

    public TouchHorizontalScrollViewListener getListener() {
        return listener;
    }

    public void setListener(TouchHorizontalScrollViewListener listener) {
        this.listener = listener;
    }

    public static interface TouchHorizontalScrollViewListener {
        public void onTouchScrollHorizontalEvent();

        public void onHorizontalScrollViewTouchEvent(float dx);
    }

    private TouchHorizontalScrollViewListener listener;

    @Override
    protected void onDraw(Canvas canvas) {
        // Happens once, after layout, so getWidth and getHeight are real; later draws use the
        // stored bitmap and dy.
        if (scroll == null) {
            scroll = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.scroll_bar_down);
            int w = scroll.getWidth();
            int h = scroll.getHeight();

            int width = getWidth();
            int height = getHeight();

            if (w > width) {
                // --------------------进行比例换算--------
                scroll = ImageUtil.zoomImg(scroll, (width * 1f) / w, 1f);
                w = scroll.getWidth();
                h = scroll.getHeight();
            } else if (w < width) {
                scroll = ImageUtil.zoomImg(scroll, (w * 1f) / width, 1f);
                w = scroll.getWidth();
                h = scroll.getHeight();
            }

            // Example: a view 40 high and a bitmap 10 high give dy = 15, which centres it
            // vertically; it is drawn at the left edge.
            dy = (height - h) * 0.5f;
            dx = (width - w) * 0.5f;
        }

        canvas.drawBitmap(scroll, 0f, dy, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onTouchScrollHorizontalEvent();
        }

        // Any pending animation is cancelled before the event is processed, and dx is set back to
        // startx.
        if (animation != null) {
            clearAnimation();
            dx = startx;
            postInvalidate();
        }
        int action = event.getAction();
        if (MotionEvent.ACTION_DOWN == action) {
            downx = event.getX();
            isScrolling = true;
            lastx = downx;
        } else if (MotionEvent.ACTION_MOVE == action) {
            if (isScrolling) {
                // Example with lastx at 50: a move to 45 gives -0.5, which is ignored; a move to
                // 38 gives -1.2, which is sent and makes lastx 38. Small drags add up until they
                // pass the threshold, and a negative sign means leftward.
                float ddx = (event.getX() - lastx) * 0.1f;

                // 偏移不足 1 时忽略
                if (!(Math.abs(ddx) < 1)) {
                    lastx = event.getX();

                    if (listener != null)
                        listener.onHorizontalScrollViewTouchEvent(ddx);
                }
            }
        } else if (MotionEvent.ACTION_UP == action) {
            isScrolling = false;
        }

        // Consuming every event, DOWN included, keeps MOVE and UP events coming here for the rest
        // of the gesture.
        return true;
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        // Clearing the field makes the animation check in onTouchEvent skip once the animation has
        // stopped.
        animation = null;
    }
}
