package com.hikvision.videoboxtools.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.hikvision.videoboxtools.R;

/**
 * Description: homemade custom SeekBar
 */
public class CustomSeekBar extends View implements View.OnTouchListener {
    private int backgroundColor = Color.rgb(209, 208, 206); // background
    private int progressColor = Color.rgb(247, 146, 21); // color of finish
    private int progress = 0; // current progress
    private int totalProgress = 100; // total progress

    private Paint paint = new Paint();

    private Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.volume_bar_normal);

    /**
     * The track is inset by this on both sides, so the thumb's centre sits on the track ends at 0
     * and at totalProgress.
     */
    private int halfProgressBmpWidth;

    private OnCustomSeekBarChangeListener listener;

    public CustomSeekBar(Context context) {
        this(context, null);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
        halfProgressBmpWidth = thumb.getWidth() / 2;
    }

    public void setListener(OnCustomSeekBarChangeListener lis) {
        listener = lis;
    }

    /**
     * Not clamped and does not redraw; call refleshUI() afterwards.
     */
    public void setProgress(int pro) {
        this.progress = pro;
    }

    public void setTotal(int total) {
        this.totalProgress = total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int progressWidth = getWidth() - halfProgressBmpWidth * 2;
        // draw background
        paint.setColor(backgroundColor);
        // The track is 10px tall and centred vertically; the view's height is the thumb's.
        RectF rectBg = new RectF(halfProgressBmpWidth, getHeight() / 2 - 5, getWidth() - halfProgressBmpWidth,
                getHeight() / 2 + 5); // left, top, right, bottom
        canvas.drawRoundRect(rectBg, 5, 5, paint);

        // pos is both the fill length and the thumb's left edge. With width 300 and thumb 40, the
        // track is 260. Progress 50 of 100 gives pos 130, so the fill ends at 150 and the thumb,
        // drawn from 130 to 170, is centred there. A total of 0 or less keeps pos at 0.
        float pos = 0;
        // draw progress
        if (totalProgress > 0) {
            pos = progress * 1f / totalProgress * progressWidth;
        }

        paint.setColor(progressColor);
        RectF rectV = new RectF(halfProgressBmpWidth, getHeight() / 2 - 5, halfProgressBmpWidth + pos, getHeight()
                / 2 + 5);
        canvas.drawRoundRect(rectV, 5, 5, paint);

        // draw the thumb
        canvas.drawBitmap(thumb, pos, 0, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int specSize_Widht = MeasureSpec.getSize(widthMeasureSpec);
        // The height always follows the thumb bitmap, whatever the parent asks.
        int specSize_Heigth = thumb.getHeight();

        setMeasuredDimension(specSize_Widht, specSize_Heigth);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Progress is recomputed from x before every action, including CANCEL, so listeners
        // receive the value for this touch point.
        float x = event.getX();
        setProgressFromTouch(x);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            thumb = BitmapFactory.decodeResource(getResources(), R.drawable.volume_bar_press);
            if (listener != null) {
                listener.onStartChange(this, progress);
            }
            break;
        case MotionEvent.ACTION_UP:
            thumb = BitmapFactory.decodeResource(getResources(), R.drawable.volume_bar_normal);
            if (listener != null) {
                listener.onStopChange(this, progress);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            thumb = BitmapFactory.decodeResource(getResources(), R.drawable.volume_bar_press);
            if (listener != null) {
                listener.onProgressChanged(this, progress);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            thumb = BitmapFactory.decodeResource(getResources(), R.drawable.volume_bar_normal);
            // A cancelled drag ends like a lift, so every start is followed by a stop.
            if (listener != null) {
                listener.onStopChange(this, progress);
            }
            break;
        default:
            break;
        }

        postInvalidate();

        // Returning true on DOWN is what makes the following MOVE and UP arrive here.
        return true; // 触屏事件被消耗
    }

    /**
     * x is clamped to the track, so progress runs from 0 to totalProgress, truncated. On the
     * example track, x 150 gives 100 * 130 / 260 = 50.
     */
    private void setProgressFromTouch(float x) {
        if (x < halfProgressBmpWidth) {
            x = halfProgressBmpWidth;
        } else if (x > getWidth() - halfProgressBmpWidth) {
            x = getWidth() - halfProgressBmpWidth;
        }
        int progressWidth = getWidth() - halfProgressBmpWidth * 2;
        float pos = x - halfProgressBmpWidth;
        progress = (int) (totalProgress * pos / progressWidth);
    }

    /**
     * Interface definition for a callback to be invoked when a touch event is
     * dispatched to this view. The caller of the listener can do the following
     * things:
     * 
     * <ul>
     * <li>Change current progress in {@link #setProgress(int)}
     * <li>Change how many progress the view has in {@link #setTotal(int)}
     * <li>Force the view to redraw in {@link #refleshUI()}
     * </ul>
     */
    public interface OnCustomSeekBarChangeListener {
        /**
         * 当拖动条的滑块位置发生改变时触发该方法
         * 
         * @param seekBar
         *            拖动条视图
         * @param progress
         *            当前进度值
         */
        void onProgressChanged(CustomSeekBar seekBar, int progress);

        /**
         * 当拖动条开始拖动时触发该方法
         * 
         * @param seekBar
         *            拖动条视图
         * @param progress
         *            当前进度值
         */
        void onStartChange(CustomSeekBar seekBar, int progress);

        /**
         * 当拖动条停止拖动时触发该方法
         * 
         * @param seekBar
         *            拖动条视图
         * @param progress
         *            当前进度值
         */
        void onStopChange(CustomSeekBar seekBar, int progress);
    }

    public void refleshUI() {
        postInvalidate();
    }
}
