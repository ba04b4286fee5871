/*
 * Draws a ring progress indicator: a full background circle, and over it an arc in the done color
 * that grows clockwise from the top as progress goes from 0 to 100. Stroke width is given in dp
 * and turned into pixels with the display density. setProgress stores the value and requests a
 * redraw, and onDraw reads it.
 */
package com.hikvision.videoboxtools.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hikvision.videoboxtools.R;

public class CirCleView extends View {
    private int bgColor; // background
    private int finishColor; // color of finish

    private Paint paint;
    /**
     * Starts as 7 dp and becomes pixels in init; at density 2 the stroke is 14 px.
     */
    private float circleWidth = 7;
    private RectF rect;
    private int progress;
    private float density;

    public CirCleView(Context context) {
        this(context, null);
    }

    public CirCleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirCleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        density = res.getDisplayMetrics().density;
        circleWidth = circleWidth * density;
        paint = new Paint();
        paint.setStrokeWidth(circleWidth);
        bgColor = res.getColor(R.color.progress_bg);
        finishColor = res.getColor(R.color.progress_done);
        rect = new RectF();
    }

    public void setCircleWidth(int dip) {
        circleWidth = dip * density;
        paint.setStrokeWidth(circleWidth);
    }

    public void setProgress(int progress) {
        // Values outside 0..100 are ignored, keeping the previous progress; postInvalidate lets
        // this be called from a non-UI thread.
        if (progress >= 0 && progress <= 100) {
            this.progress = progress;
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        // Insetting the arc bounds by half the stroke keeps the whole stroke inside the view; a
        // 100 px view with a 14 px stroke gets bounds 7 to 93.
        rect.left = circleWidth / 2;
        rect.top = circleWidth / 2;
        rect.right = width - circleWidth / 2;
        rect.bottom = height - circleWidth / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(bgColor);
        // The circle's radius comes from the width alone, while the arc uses the rect, so both
        // line up only on a square view.
        canvas.drawCircle(width / 2, height / 2, width / 2 - circleWidth / 2, paint);

        paint.setColor(finishColor);
        // The multiplication and division are integer math done before the float conversion:
        // progress 33 gives 11880 / 100 = 118, not 118.8.
        float dgree = progress * 360 / 100;
        // -90 degrees starts the arc at twelve o'clock, and a positive sweep runs clockwise.
        canvas.drawArc(rect, -90, dgree, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the sizes offered by the parent whatever the spec mode, so the view fills the
        // space it is given.
        int specSize_Widht = MeasureSpec.getSize(widthMeasureSpec);
        int specSize_Height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(specSize_Widht, specSize_Height);
    }
}
