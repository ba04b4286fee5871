/*
 * Shows a vertical scroll-bar image and turns vertical finger drags into scaled offsets that a
 * listener receives. Every touch event first fires the no-argument callback. ACTION_DOWN starts a
 * drag, each ACTION_MOVE reports a tenth of the movement once it reaches one pixel, and ACTION_UP
 * ends the drag. The bitmap is decoded and sized once, on the first draw, from the laid-out view
 * size.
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

/**
 * 竖直滚动条控件，将滑动距离回调给监听者
 */
public class TouchScrollView extends View {

    public TouchScrollView(Context context) {
        super(context);
    }

    public TouchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 偏移
     */
    private float dy = 0;
    private float dx = 0;
    private float starty = 0;
    private Bitmap scroll = null;
    private TranslateAnimation animation = null;

    /**
     * Animates the outer field dy between two absolute values: each frame writes dy and schedules
     * a redraw instead of moving the view.
     */
    public class TranslateAnimation extends Animation {

        private float mFromYDelta;
        private float mToYDelta;

        private int mFromYType = ABSOLUTE;
        private int mToYType = ABSOLUTE;
        private float mFromYValue = 0;
        private float mToYValue = 0;

        // 输入的参数值:一个ABSOLUTE(绝对坐标)
        public TranslateAnimation(float fromYDelta, float toYDelta) {
            mFromYValue = fromYDelta;
            mToYValue = toYDelta;
            mFromYType = ABSOLUTE;
            mToYType = ABSOLUTE;

        }

        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // When the start and end resolve to the same value there is nothing to animate, so the
            // animation is cleared, which also nulls the outer animation field.
            if (mFromYDelta == mToYDelta) {
                clearAnimation();
            } else {
                // 计算每个单位时间，y上的偏移量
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
            // Both types are ABSOLUTE, so resolveSize returns the stored values as they are and
            // the sizes passed in play no part.
            mFromYDelta = resolveSize(mFromYType, mFromYValue, height, parentHeight);
            mToYDelta = resolveSize(mToYType, mToYValue, height, parentHeight);

        }

    }

    /**
     * isScrolling is true only between a DOWN and the next UP. lastY is the Y at which the last
     * reported offset was measured, not the Y of the previous event.
     */
    private boolean isScrolling = false;
    private float downY = -1f;
    private float lastY = 0;

    public TouchScrollViewListener getListener() {
        return listener;
    }

    public void setListener(TouchScrollViewListener listener) {
        this.listener = listener;
    }

    public static interface TouchScrollViewListener {
        public void onScrollViewTouchEvent();

        public void onScrollViewTouchEvent(float dy);
    }

    private TouchScrollViewListener listener;

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs once, when getWidth and getHeight already hold the laid-out size; later draws reuse
        // scroll and dx.
        if (scroll == null) {
            scroll = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.scroll_bar_right);
            int w = scroll.getWidth();
            int h = scroll.getHeight();

            int width = getWidth();
            int height = getHeight();

            if (h > height) {
                // --------------------进行比例换算(图片宽度不变)--------
                scroll = ImageUtil.zoomImg(scroll, 1f, (height * 1f) / h);
                w = scroll.getWidth();
                h = scroll.getHeight();
            } else if (h < height) {
                scroll = ImageUtil.zoomImg(scroll, 1f, (h * 1f) / height);
                w = scroll.getWidth();
                h = scroll.getHeight();
            }

            dy = (height - h) * 0.5f;
            // Example: a view 60 wide and a bitmap 20 wide give dx = 20, which centres the image;
            // it is drawn at the top edge.
            dx = (width - w) * 0.5f;
        }


        // 最终在此将图片绘制
        canvas.drawBitmap(scroll, dx, 0f, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onScrollViewTouchEvent();
        }

        // A pending animation is cancelled before the touch is handled, and dy goes back to
        // starty.
        if (animation != null) {
            clearAnimation();
            dy = starty;
            postInvalidate();
        }
        int action = event.getAction();
        if (MotionEvent.ACTION_DOWN == action) {
            downY = event.getY();
            isScrolling = true;
            lastY = downY;
        } else if (MotionEvent.ACTION_MOVE == action) {
            if (isScrolling) {

                // Example with lastY at 100: a move to 108 gives 0.8, which is dropped while lastY
                // stays 100; a move to 112 gives 1.2, which is reported, and lastY becomes 112.
                // Negative values mean an upward drag.
                float ddY = (event.getY() - lastY) * 0.1f;

                // 偏移不足 1 时忽略
                if (!(Math.abs(ddY) < 1)) {
                    lastY = event.getY();

                    if (listener != null)
                        listener.onScrollViewTouchEvent(ddY);
                }
            }

        } else if (MotionEvent.ACTION_UP == action) {
            isScrolling = false;
        }
        // Returning true for every event, DOWN included, keeps the following MOVE and UP events
        // coming to this view.
        return true;
    }


    @Override
    public void clearAnimation() {
        super.clearAnimation();
        // Nulling the field means the check in onTouchEvent sees no animation once it has ended or
        // been cancelled.
        animation = null;
    }

}
