package com.hikvision.videoboxtools.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.util.ImageUtil;

/**
 * 方向键控件：根据触摸区域判断点击的方向键或 OK 键
 */
public class TouchKeyView extends View {
    /**
     * Created on the first onDraw and set back to null by release(). While it is null, onDraw
     * recomputes all sizes and regions and rescales the bitmaps.
     */
    private Paint paint = null;
    private float keyWidth = 0;

    private float okWidth = 0;
    private float startx = 0;
    private float starty = 0;

    private float startx1 = 0;
    private float starty1 = 0;

    private Region left = new Region();
    private Region up = new Region();
    private Region right = new Region();
    private Region bottom = new Region();
    private Region ok = new Region();

    public static final int TOUCH_KEY_UP = 0;
    public static final int TOUCH_KEY_DOWN = 1;
    public static final int TOUCH_KEY_LEFT = 2;
    public static final int TOUCH_KEY_RIGHT = 3;
    public static final int TOUCH_KEY_OK = 4;

    /**
     * Key drawn as pressed. It holds one of the TOUCH_KEY_* codes, or -1 for none, which draws
     * keyNormal.
     */
    private int click = -1;

    // OK 键宽度与整个按键图片宽度之比
    private static final float OK_WIDTH_RATIO = 0.39285713F;

    private Bitmap keyNormal = null;
    private Bitmap keyLeft = null;
    private Bitmap keyUp = null;
    private Bitmap keyRight = null;
    private Bitmap keyDown = null;
    private volatile Bitmap keyOk = null;

    private float tipx = 0f;
    private float tipy = 0f;
    private String tipText = null;
    private TextPaint tp = null;

    public TouchKeyView(Context context) {
        super(context);
        init(context);
    }

    public TouchKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchKeyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The bitmaps are decoded off the UI thread. If keyOk is still null when the first frame is
     * drawn, onDraw waits for that decode, or decodes them itself if it has not begun.
     */
    private void init(Context context) {
        new Thread() {

            @Override
            public void run() {
                loadImage();
            }

        }.start();
    }

    private synchronized void loadImage() {
        // Decodes only while keyOk is null, so the loader thread cannot replace bitmaps that
        // onDraw has already loaded and scaled.
        if (keyOk != null) {
            return;
        }
        Resources res = getResources();
        keyNormal = BitmapFactory.decodeResource(res, R.drawable.keyboard_normal);
        keyLeft = BitmapFactory.decodeResource(res, R.drawable.keyboard_left_pressed);
        keyUp = BitmapFactory.decodeResource(res, R.drawable.keyboard_up_pressed);
        keyRight = BitmapFactory.decodeResource(res,
                R.drawable.keyboard_right_pressed);
        keyDown = BitmapFactory.decodeResource(res,
                R.drawable.keyboard_down_pressed);
        // keyOk is assigned last and is volatile, so a non-null keyOk means all six are set.
        keyOk = BitmapFactory.decodeResource(res, R.drawable.keyboard_ok_press);
    }

    public TouchKeyViewListener getListener() {
        return listener;
    }

    public void setListener(TouchKeyViewListener listener) {
        this.listener = listener;
    }

    private final int KEY_NORMAL = 1;
    private TouchKeyViewListener listener;

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Layout runs once, on the first draw, when getWidth and getHeight are known. release()
        // clears paint and the bitmaps, so the next draw reloads the images and lays out again.
        if (paint == null) {
            paint = new Paint();

            if (keyOk == null) {
                loadImage();
            }
            // View 的实际宽度
            int width = getWidth();

            // view 的实际高度
            int height = getHeight();
            // key 资源的宽度
            keyWidth = keyNormal.getWidth();
            // The OK square is a fixed share of the key image. For example, keyWidth 280 gives
            // okWidth 110.
            okWidth = keyWidth * OK_WIDTH_RATIO;
            // 根据图片实际宽度
            startx = (width - keyWidth) * 0.5f;

            // The key keeps a margin of a ninth of the view width on each side. For example, with
            // width 900 and an 800 px image, startx is 50 < 100, so keyWidth becomes 700, startx
            // 100 and okWidth 275.
            float padd = width * 1f / 9f;
            // 如果view 的宽度小于图片资源时
            if (startx < padd) {
                keyWidth = width - padd * 2f;
                startx = (width - keyWidth) * 0.5f;
                okWidth = keyWidth * OK_WIDTH_RATIO;

                // Every state bitmap is scaled to the same w×w square, so all of them draw at the
                // same startx and starty.
                int w = (int) keyWidth;
                // 图片资源适配
                keyNormal = ImageUtil.zoomImg(keyNormal, w, w);

                keyLeft = ImageUtil.zoomImg(keyLeft, w, w);
                keyUp = ImageUtil.zoomImg(keyUp, w, w);
                keyRight = ImageUtil.zoomImg(keyRight, w, w);
                keyDown = ImageUtil.zoomImg(keyDown, w, w);
                keyOk = ImageUtil.zoomImg(keyOk, w, w);
            }

            // Only the image width is read, so the key is treated as a square of side keyWidth
            // when centering it vertically.
            starty = (height - keyWidth) * 0.5f;

            // The OK square is centred in the view, so it shares its centre with the key image.
            startx1 = (width - okWidth) * 0.5f;
            starty1 = (height - okWidth) * 0.5f;

            // This builds only the four direction regions. The OK key is hit-tested by arithmetic
            // in getTouchedKey.
            initPathCir(canvas);

            tipText = getResources().getString(R.string.direction_tips);
            tp = new TextPaint();
            tp.setTextSize(30f);
            tp.setColor(Color.rgb(142, 142, 142));
            tp.setAntiAlias(true);
            Paint.FontMetrics fm = tp.getFontMetrics();
            tipx = (width - tp.measureText(tipText)) / 2f;
            tipy = height - fm.descent + fm.ascent - 30f;

        }
        switch (click) {
            case TOUCH_KEY_UP:
                canvas.drawBitmap(keyUp, startx, starty, paint);
                break;
            case TOUCH_KEY_DOWN:
                canvas.drawBitmap(keyDown, startx, starty, paint);
                break;
            case TOUCH_KEY_LEFT:
                canvas.drawBitmap(keyLeft, startx, starty, paint);
                break;
            case TOUCH_KEY_RIGHT:
                canvas.drawBitmap(keyRight, startx, starty, paint);
                break;
            case TOUCH_KEY_OK:
                canvas.drawBitmap(keyOk, startx, starty, paint);
                break;

            default:
                // key 未被点击
                canvas.drawBitmap(keyNormal, startx, starty, paint);
                break;
        }

        // 抬起时距按下不足 400ms 视为一次点击
        if (click == -1 && (System.currentTimeMillis() - downtime) < 400 && listener != null) {
            switch (commandFlag) {
                case TOUCH_KEY_UP:
                    listener.onTouchKeyViewClick(TOUCH_KEY_UP);
                    break;
                case TOUCH_KEY_DOWN:
                    listener.onTouchKeyViewClick(TOUCH_KEY_DOWN);
                    break;
                case TOUCH_KEY_LEFT:
                    listener.onTouchKeyViewClick(TOUCH_KEY_LEFT);
                    break;

                case TOUCH_KEY_RIGHT:
                    listener.onTouchKeyViewClick(TOUCH_KEY_RIGHT);
                    break;
                case TOUCH_KEY_OK:
                    listener.onTouchKeyViewClick(TOUCH_KEY_OK);
                    break;

                default:
                    break;
            }
            // Reported once: a further redraw within the 400 ms sends no second click.
            commandFlag = -1;
        }
    }

    /**
     * 初始化用于绘制 点击响应区域
     */
    private void initPath(Canvas canvas) {
        // left
        Path p = new Path();
        p.moveTo(startx, starty);
        p.lineTo(startx1, starty1);
        p.lineTo(startx1, starty1 + okWidth);
        p.lineTo(startx, starty + keyWidth);
        p.lineTo(startx, starty);
        pathToRegion(canvas, p, left);

        // up
        Path p1 = new Path();
        p1.moveTo(startx, starty);
        p1.lineTo(startx1, starty1);
        p1.lineTo(startx1 + okWidth, starty1);
        p1.lineTo(startx + keyWidth, starty);
        p1.lineTo(startx, starty);
        pathToRegion(canvas, p1, up);

        // right
        Path p2 = new Path();
        p2.moveTo(startx + keyWidth, starty);
        p2.lineTo(startx1 + okWidth, starty1);
        p2.lineTo(startx1 + okWidth, starty1 + okWidth);
        p2.lineTo(startx + keyWidth, starty + keyWidth);
        p2.lineTo(startx + keyWidth, starty);
        pathToRegion(canvas, p2, right);

        // bottom
        Path p3 = new Path();
        p3.moveTo(startx + keyWidth, starty + keyWidth);
        p3.lineTo(startx1 + okWidth, starty1 + okWidth);
        p3.lineTo(startx1, starty1 + okWidth);
        p3.lineTo(startx, starty + keyWidth);
        p3.lineTo(startx + keyWidth, starty + keyWidth);
        pathToRegion(canvas, p3, bottom);

        // OK
        Path p4 = new Path();
        p4.moveTo(startx1, starty1);
        p4.lineTo(startx1 + okWidth, starty1);
        p4.lineTo(startx1 + okWidth, starty1 + okWidth);
        p4.lineTo(startx1, starty1 + okWidth);
        p4.lineTo(startx1, starty1);
        pathToRegion(canvas, p4, ok);
    }

    /**
     * 初始化用于绘制 点击响应区域
     */
    private void initPathCir(Canvas canvas) {
        // left
        // All four sectors share the key centre and the radius keyWidth/2. Angles are in degrees
        // with y pointing down, so 0 is right and 90 is down: right -45..45, bottom 45..135, left
        // 135..225, up 225..315.
        Path p = getSectorClip(canvas, startx1 + okWidth / 2, starty1 + okWidth / 2,
                keyWidth / 2, 135, 225);
        pathToRegion(canvas, p, left);

        // up
        Path p1 = getSectorClip(canvas, startx1 + okWidth / 2, starty1 + okWidth / 2,
                keyWidth / 2, 225, 315);
        pathToRegion(canvas, p1, up);

        // right
        Path p2 = getSectorClip(canvas, startx1 + okWidth / 2, starty1 + okWidth / 2,
                keyWidth / 2, -45, 45);
        pathToRegion(canvas, p2, right);

        // bottom
        Path p3 = getSectorClip(canvas, startx1 + okWidth / 2, starty1 + okWidth / 2,
                keyWidth / 2, 45, 135);
        pathToRegion(canvas, p3, bottom);
    }

    /**
     * This draws nothing. It turns the path into a Region clipped to the path's bounds, truncated
     * to int, which getTouchedKey then tests with contains().
     */
    private void pathToRegion(Canvas canvas, Path p, Region re) {
        RectF r = new RectF();
        p.computeBounds(r, true);
        re.setPath(
                p,
                new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every event re-evaluates the key under the finger and overwrites click.
        click = getTouchedKey(event);
        commandFlag = click;

        // Called for every touch event, before its action is examined.
        if (listener != null)
            listener.onTouchKeyEvent();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            downtime = (System.currentTimeMillis());

            postInvalidate();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (click >= 0) {
                if (getTouchedKey(event) != click) {
                    click = -1;
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            click = -1;
            postInvalidate();
        }

        // Returning true keeps MOVE and UP events coming to this view after DOWN.
        return true;
    }

    /**
     * Unlike click, this is not reset on ACTION_UP, so onDraw can still report which key was under
     * the finger. onDraw resets it once it has reported that key.
     */
    private int commandFlag = -1;
    private long downtime;

    /**
     * 根据点击区域，判断点击的区域键
     */
    private int getTouchedKey(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int click = -1;

        // OK is tested first, as a square of side okWidth around the centre. That square lies
        // inside the sectors, so this order sends central touches to OK. A point inside no region
        // returns -1.
        if (Math.abs(x - (startx1 + okWidth / 2)) <= okWidth / 2 && Math.abs(y - (starty1 + okWidth / 2)) <= okWidth / 2) {
            click = TOUCH_KEY_OK;
        } else if (left.contains(x, y)) {
            click = TOUCH_KEY_LEFT;
        } else if (up.contains(x, y)) {
            click = TOUCH_KEY_UP;
        } else if (right.contains(x, y)) {
            click = TOUCH_KEY_RIGHT;
        } else if (bottom.contains(x, y)) {
            click = TOUCH_KEY_DOWN;
        }
        return click;
    }

    /**
     * @param canvas
     * @param center_X   区域中心x坐标
     * @param center_Y   区域中心Y坐标
     * @param r          扇形半径
     * @param startAngle 起始角度
     * @param endAngle   结束角度
     */
    private Path getSectorClip(Canvas canvas, float center_X, float center_Y,
                               float r, float startAngle, float endAngle) {

        // The sweep used is endAngle - startAngle, which is 90 degrees for every caller. When
        // filled, the centre triangle and the arc's segment meet along the chord and together
        // cover the sector.
        Path path = new Path();

        path.moveTo(center_X, center_Y);

        path.lineTo(
                (float) (center_X + r * Math.cos(startAngle * Math.PI / 180)),
                (float) (center_Y + r * Math.sin(startAngle * Math.PI / 180)));

        path.lineTo(
                (float) (center_X + r * Math.cos(endAngle * Math.PI / 180)),
                (float) (center_Y + r * Math.sin(endAngle * Math.PI / 180)));

        path.close();

        RectF rectF = new RectF(center_X - r, center_Y - r, center_X + r, center_Y
                + r);

        path.addArc(rectF, startAngle, endAngle - startAngle);

        return path;

    }

    /**
     * The bitmaps are recycled and nulled. With paint also null, the next onDraw decodes the
     * images and lays out again.
     */
    public void release() {

        recycleBmp(keyNormal);
        keyNormal = null;
        recycleBmp(keyLeft);
        keyLeft = null;
        recycleBmp(keyUp);
        keyUp = null;
        recycleBmp(keyRight);
        keyRight = null;
        recycleBmp(keyDown);
        keyDown = null;

        recycleBmp(keyOk);
        keyOk = null;

        paint = null;

    }

    private void recycleBmp(Bitmap bmp) {
        if (bmp != null) {
            bmp.recycle();
        }
    }

    /**
     * onTouchKeyEvent fires on every touch event. onTouchKeyViewClick receives one of the
     * TOUCH_KEY_* codes.
     */
    public interface TouchKeyViewListener {
        public void onTouchKeyEvent();

        public void onTouchKeyViewClick(int clickcode);
    }

}
