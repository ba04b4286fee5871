/*
 * Paints touch feedback and turns touches into TouchViewListener callbacks. onTouch hands each raw
 * event to the listener, then routes it by currMode. Mouse mode reports single-finger drags as
 * relative onMove deltas and a quick short tap as onTouchViewClick. Every other mode turns a quick
 * gesture into OK or one of four directions on release, sends it through onVirtualKey and animates
 * it. The animation loops between onDraw, which draws a frame and schedules the next, and the
 * handler, which stores the next frame count and requests a redraw. release() recycles the
 * bitmaps, after which the view must not draw.
 */
package com.hikvision.videoboxtools.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.hikvision.videoboxtools.R;

/**
 * 触摸view
 * 
 */
public class TouchView extends View implements View.OnTouchListener {

    private Paint paint;

    private TouchViewListener listener;

    /**
     * Marker drawn centred on the finger point in every mode; its half width and half height,
     * taken once in init, are the offsets that turn a centre point into a top-left corner.
     */
    private Bitmap touchBmp;

    /**
     * Frames of the OK animation, indexed by effectCount. The animation starts at count 2 and
     * counts down, so they are drawn as okBmps[2], okBmps[1], okBmps[0].
     */
    private Bitmap[] okBmps;

    private Bitmap left;

    private Bitmap right;

    private Bitmap up;

    private Bitmap down;

    private int halfBmpWidth;

    private int halfBmpHeight;

    /**
     * 鼠标模式
     */
    public static final int TOUCH_MODE_MOUSE = 0;

    /**
     * 按键模式
     */
    public static final int TOUCH_MODE_KEY = 1;

    /**
     * 方向键模式
     */
    public static final int TOUCH_MODE_DIR_KEY = 2;

    //鼠标点击类型
    private final int TOUCH_TYPE_NONE = -1;

    private final int TOUCH_TYPE_SINGLE = 0;

    private final int TOUCH_TYPE_DOUBLE = 2;

    /**
     * Gesture kind of the current mouse-mode touch; clearTouch returns it to TOUCH_TYPE_NONE after
     * every release.
     */
    private int currType;

    /**
     * One of the TOUCH_MODE_* values; as an unset int it starts at 0, which is mouse mode.
     */
    private int currMode;

    /**
     * Sentinel for "no point"; clearTouch writes it into all four point coordinates, and drawKey
     * skips the marker while point1 holds it.
     */
    private final float INVALID_POINT = -1f;

    //记录两个点
    private float point1_x, point1_y, point2_x, point2_y;

    //handler消息类型
    private final int KEY_EFFECT = 0;

    /**
     * Sent after the last frame, once keyType has been reset, so the redraw it causes leaves the
     * last frame off the screen.
     */
    private final int CLEAR_KEY_EFFECT = 1;

    //动画间隔
    private final int ANIM_DELAY = 40;

    /**
     * Key codes passed to onVirtualKey; the same values are stored in keyType to pick the
     * animation.
     */
    public static final int TOUCH_KEY_UP = 0;

    public static final int TOUCH_KEY_DOWN = 1;

    public static final int TOUCH_KEY_LEFT = 2;

    public static final int TOUCH_KEY_RIGHT = 3;

    public static final int TOUCH_KEY_OK = 4;

    private final int INVALID_KEY_TYPE = -1;

    /**
     * Key whose animation is running, or INVALID_KEY_TYPE when none is; it is written by the
     * handler, continueKeyEffect, setCurMode and touch-down.
     */
    private int keyType;

    //虚拟键盘动画绘制帧数
    private int effectCount;

    //手指滑动距离过小，拦截点击事件
    private long downTime;

    /**
     * Mouse-mode down position, kept for the tap distance test on release while point1 moves with
     * the finger.
     */
    private float start_x, start_y;

    private boolean directionUsed = false;

    /**
     * drawMouse draws nothing until the first touch in mouse mode; nothing here sets it back to
     * false.
     */
    private boolean touchUsed = false;
    
    /**
     * 触摸view事件回调接口，Activity需要处理的触摸事件在此回调
     * 
     */
    public interface TouchViewListener {
        /**
         * 双箭头移动事件
         * 
         * @param type 类型
         * @param x1 第一个点的x坐标
         * @param y1 第一个点的y坐标
         * @param x2 第二个点的x坐标
         * @param y2 第二个点的y坐标
         */
        public void onDoubleMove(int type, float x1, float y1, float x2, float y2);

        /**
         * 单箭头移动事件
         * 
         * @param moveX
         *            x轴移动的值
         * @param moveY
         *            y轴移动的值
         */
        public void onMove(float moveX, float moveY);

        /**
         * 箭头系列移动结束后的点击事件
         */
        public void onTouchViewClick();

        /**
         * Receives one of the TOUCH_KEY_* codes.
         */
        public void onVirtualKey(int key);

        /**
         * Gets every event before this view handles it, in every mode.
         */
        public void onTouchEvent(MotionEvent event);

        public void onWheel(float count);
    }

    /**
     * Created with no looper argument, so it runs on the thread that built the view. A KEY_EFFECT
     * message carries the key in arg1 and the frame count in arg2; these become the fields that
     * the next onDraw reads.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KEY_EFFECT:
                    keyType = msg.arg1;
                    effectCount = msg.arg2;
                    postInvalidate();
                    break;
                case CLEAR_KEY_EFFECT:
                    postInvalidate();

                default:
                    break;
            }

        };
    };

    public TouchView(Context context) {
        super(context);
        init(context);
    }

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 定义view的一些默认属性
     */
    public TouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The touch marker must decode, since its width and height are read here.
     */
    private void init(Context context) {
        paint = new Paint();
        touchBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ok_1);

        okBmps = new Bitmap[3];
        okBmps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ok_3);
        okBmps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ok_2);
        okBmps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ok_1);

        left = BitmapFactory.decodeResource(context.getResources(), R.drawable.left);
        right = BitmapFactory.decodeResource(context.getResources(), R.drawable.right);
        up = BitmapFactory.decodeResource(context.getResources(), R.drawable.up);
        down = BitmapFactory.decodeResource(context.getResources(), R.drawable.down);

        // The view is its own touch listener, and onTouch returns true, so it takes every event of
        // each gesture.
        setOnTouchListener(this);

        halfBmpWidth = touchBmp.getWidth() / 2;
        halfBmpHeight = touchBmp.getHeight() / 2;

        currType = TOUCH_TYPE_NONE;

        // Only point1 is reset here; the point2 fields start at 0 as Java defaults until
        // clearTouch runs.
        point1_x = INVALID_POINT;
        point1_y = INVALID_POINT;

        directionUsed = false;
    }

    public void setListener(TouchViewListener listener) {
        this.listener = listener;
    }

    /**
     * Drops pending effect frames and the effect's key, so an animation started in the previous
     * mode stops advancing and does not resume on the next redraw.
     */
    public void setCurMode(int mode) {
        currMode = mode;

        keyType = INVALID_KEY_TYPE;
        handler.removeMessages(KEY_EFFECT);
        handler.removeMessages(CLEAR_KEY_EFFECT);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Key mode and direction-key mode both use key drawing.
        if (currMode == TOUCH_MODE_MOUSE) {
            drawMouse(canvas);
        } else {
            drawKey(canvas);
        }
    }

    /**
     * 绘制鼠标点击图标
     */
    private void drawMouse(Canvas canvas) {
        paint.setAlpha(255);
        
        // Before the first touch, currType and the points would still draw a marker at its initial
        // position, so this flag suppresses it.
        if(touchUsed)
        {
	        if (currType == TOUCH_TYPE_SINGLE) {
	            canvas.drawBitmap(touchBmp, point1_x - halfBmpWidth, point1_y - halfBmpHeight, paint);
	        } else if (currType == TOUCH_TYPE_DOUBLE) {
	            // 双指点击
	            canvas.drawBitmap(touchBmp, point1_x - halfBmpWidth, point1_y - halfBmpHeight, paint);
	            canvas.drawBitmap(touchBmp, point2_x - halfBmpWidth, point2_y - halfBmpHeight, paint);
	        }
        }
    }

    /**
     * 绘制按键特效
     */
    private void drawKey(Canvas canvas) {
        // Shows the marker while a finger is down; clearTouch on release or cancel invalidates
        // point1, so the marker vanishes on the next redraw.
        if (point1_x != INVALID_POINT && point1_y != INVALID_POINT) {
            paint.setAlpha(255);
            canvas.drawBitmap(touchBmp, point1_x - halfBmpWidth, point1_y - halfBmpHeight, paint);
        }

        // Drawn after the marker, so the key animation appears on top.
        drawKeyEffect(canvas);
    }

    /**
     * 绘制按键动画
     */
    private void drawKeyEffect(Canvas canvas) {

        // INVALID_KEY_TYPE draws nothing and schedules nothing, which is how the animation loop
        // stops.
        switch (keyType) {
            case TOUCH_KEY_UP:
                drawDirection(up, canvas);
                break;
            case TOUCH_KEY_DOWN:
                drawDirection(down, canvas);
                break;
            case TOUCH_KEY_LEFT:
                drawDirection(left, canvas);
                break;
            case TOUCH_KEY_RIGHT:
                drawDirection(right, canvas);
                break;
            case TOUCH_KEY_OK:
                drawOk(canvas);
                break;

            default:
                break;
        }
    }

    /**
     * Release position from checkTouchKey; the OK animation is centred there.
     */
    private float endX, endY;

    /**
     * 绘制方向键动画
     */
    private void drawDirection(Bitmap bmp, Canvas canvas) {
        // Fades the arrow as the count falls: 10 gives alpha 255, 9 gives 229, and 0 gives 0.
        paint.setAlpha(effectCount * 255 / 10);
        // Direction arrows are centred in the view, not on the touch point.
        int left = (getWidth() - bmp.getWidth()) / 2;
        int top = (getHeight() - bmp.getHeight()) / 2;
        canvas.drawBitmap(bmp, left, top, paint);

        // Each drawn frame schedules the next one, so the loop only advances through redraws. A
        // direction animation starts at 10, giving 11 frames 40 ms apart.
        continueKeyEffect(ANIM_DELAY);
    }

    /**
     * 绘制OK键动画
     */
    private void drawOk(Canvas canvas) {
        // effectCount is used as an array index, so it must stay within 0..2; checkTouchKey starts
        // the OK animation at 2.
        float left = endX - okBmps[effectCount].getWidth() / 2;
        float top = endY - okBmps[effectCount].getHeight() / 2;
        canvas.drawBitmap(okBmps[effectCount], left, top, paint);

        // 40 * 5 / 2 = 100 ms between OK frames.
        continueKeyEffect(ANIM_DELAY * 5 / 2);
    }

    /**
     * Counts down one frame and posts the next with the same key. For OK, 2 becomes 1 and 1
     * becomes 0, and each posts a message. Then 0 becomes -1, which resets keyType and sends a
     * clearing redraw 40 ms later.
     */
    private void continueKeyEffect(int delayTime) {
        effectCount--;

        if (effectCount >= 0) {
            Message msg = new Message();
            msg.what = KEY_EFFECT;
            msg.arg1 = keyType;
            msg.arg2 = effectCount;
            handler.sendMessageDelayed(msg, delayTime);
        } else {
            keyType = INVALID_KEY_TYPE;
            clearKeyEffect();
        }
    }

    private void clearKeyEffect() {
        Message msg = new Message();
        msg.what = CLEAR_KEY_EFFECT;
        handler.sendMessageDelayed(msg, ANIM_DELAY);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (listener != null) {
            listener.onTouchEvent(event);
        }

        if (currMode == TOUCH_MODE_MOUSE) {
        	touchUsed = true;
            checkMouseTrace(event);
        } else {
        	directionUsed = true;
            checkTouchKey(event);
        }

        // Redraws after every event so the marker follows the finger.
        postInvalidate();

        return true;
    }

    /**
     * 触屏点击处理
     * 
     * action_down时，获取当前点击点，action_move时，进行滑动操作。 此时需要记录两个点坐标，是否为双指点击，是否为滑动事件。
     * 
     * @param event
     */
    private void checkMouseTrace(MotionEvent event) {
        int pointCount = event.getPointerCount();

        // getAction() carries a pointer index for a second finger's down or up, so those events
        // fall into default here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start_x = event.getX();
                start_y = event.getY();

                // Start of the tap timer checked on ACTION_UP.
                downTime = System.currentTimeMillis();

                if (pointCount == 1) {
                    currType = TOUCH_TYPE_SINGLE;
                    point1_x = event.getX();
                    point1_y = event.getY();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (pointCount == 1) {
                    // After a touch that was not single, the first move only re-bases the point;
                    // later moves report the change since the previous event. For example, from
                    // (100,200) to (110,195) the listener gets onMove(10, -5).
                    if (currType != TOUCH_TYPE_SINGLE) {
                        currType = TOUCH_TYPE_SINGLE;
                        point2_x = INVALID_POINT;
                        point2_y = INVALID_POINT;
                    } else {
                        if (listener != null) {
                            listener.onMove((event.getX() - point1_x), (event.getY() - point1_y));
                        }
                    }
                    point1_x = event.getX();
                    point1_y = event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
                float x = event.getX();
                float y = event.getY();

                //点击事件
                if (currType == TOUCH_TYPE_SINGLE) {
                    // A tap must last under 200 ms and travel at most 20 px, because 400 is 20
                    // squared. Going from (100,100) to (112,116) gives 144 + 256 = 400, which
                    // still counts as a click.
                    if (System.currentTimeMillis() - downTime < 200L
                            && ((x - start_x) * (x - start_x) + (y - start_y) * (y - start_y)) <= 400.0f) {
                        if (listener != null) {
                            listener.onTouchViewClick();
                        }
                    }
                    //滑动事件
                    else {
                        // A slower or longer touch reports only the last stretch since the
                        // previous move event as a final onMove.
                        if (listener != null) {
                            listener.onMove(x - point1_x, y - point1_y);
                        }
                    }
                }
                if (currType == TOUCH_TYPE_DOUBLE) {
                    if (listener != null) {
                        listener.onDoubleMove(0, point1_x, point1_y, point2_x, point2_y);
                    }
                }

                // Resets type and points, so drawMouse draws nothing further for this touch.
                clearTouch();
                break;
            default:
                break;
        }
    }

    /**
     * 方向键和OK键的处理
     * 
     * @param event
     */
    private void checkTouchKey(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //清除未完成的按键动画
                keyType = INVALID_KEY_TYPE;
                handler.removeMessages(KEY_EFFECT);
                handler.removeMessages(CLEAR_KEY_EFFECT);

                // startX and startY stay at the down position for the swipe test, while point1
                // follows the finger to place the marker.
                downTime = System.currentTimeMillis();
                point1_x = event.getX();
                point1_y = event.getY();
                startX = point1_x;
                startY = point1_y;
                break;
            case MotionEvent.ACTION_UP:
                Message msg = new Message();
                msg.what = KEY_EFFECT;
                // Default frame count for direction animations; OK replaces it with 2, which
                // matches its three frames.
                msg.arg2 = 10;
                endX = event.getX();
                endY = event.getY();

                float difx = endX - startX;
                float dify = endY - startY;

                double distance = Math.sqrt(Math.pow(difx, 2) + Math.pow(dify, 2));

                // A touch lasting 400 ms or more sends no key and starts no animation, but the
                // touch is still cleared.
                if (System.currentTimeMillis() - downTime < 400L) {
                    if (distance < 20) {
                        sendKey(TOUCH_KEY_OK);
                        msg.arg1 = TOUCH_KEY_OK;
                        msg.arg2 = 2;
                    } else if (Math.abs(difx) >= Math.abs(dify)) {
                        if (difx > 0) {
                            sendKey(TOUCH_KEY_RIGHT);
                            msg.arg1 = TOUCH_KEY_RIGHT;
                        } else {
                            sendKey(TOUCH_KEY_LEFT);
                            msg.arg1 = TOUCH_KEY_LEFT;
                        }
                    } else {
                        if (dify > 0) {
                            sendKey(TOUCH_KEY_DOWN);
                            msg.arg1 = TOUCH_KEY_DOWN;
                        } else {
                            sendKey(TOUCH_KEY_UP);
                            msg.arg1 = TOUCH_KEY_UP;
                        }
                    }
                    // Sent at once, so the handler stores the key and count and triggers the first
                    // frame.
                    handler.sendMessage(msg);
                }

                clearTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                point1_x = event.getX();
                point1_y = event.getY();
                break;

            // A cancelled gesture is dropped without sending a key.
            case MotionEvent.ACTION_CANCEL:
                clearTouch();
                break;
            default:
                break;
        }
    }

    /**
     * Key-mode down position, kept apart from start_x and start_y, which mouse mode uses.
     */
    private float startX, startY;

    private void sendKey(int key) {
        if (listener != null) {
            listener.onVirtualKey(key);
        }
    }

    /**
     * keyType is left alone here, so a key animation keeps running after the finger lifts.
     */
    private void clearTouch() {
        currType = TOUCH_TYPE_NONE;

        point1_x = INVALID_POINT;
        point1_y = INVALID_POINT;
        point2_x = INVALID_POINT;
        point2_y = INVALID_POINT;
    }

    /**
     * Takes the full size offered by the parent spec in both directions, whatever the mode. Under
     * wrap_content this fills the space the parent allows; under UNSPECIFIED the size may be 0.
     */
    @Override
    /**
     * @param widthMeasureSpec 测量（父view传递给子view）的规格margin：应用程序在EXACTLY情况下指定大小，
     *      在布局参数里面用具体的宽和高或者FILL_PARENT技能达到强制规定了view大小 
     * -1：FILL_PARENT填充满整个父窗口；-2：WRAP_CONTENT包围窗口内容的大小。UNSPECIFIED
     * :这应该用在程序需要决定子元素需要多大内存(比如scrollview中) 
     * @param heightMeasureSpec
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 设置宽度
        int specSize_Widht = MeasureSpec.getSize(widthMeasureSpec);
        // 设置高度
        int specSize_Height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(specSize_Widht, specSize_Height);
    }

    /**
     * Recycled bitmaps cannot be drawn, so this must come after the view stops drawing; a later
     * onDraw would fail.
     */
    public void release() {

        recycleBmp(touchBmp);

        recycleBmp(okBmps[0]);
        recycleBmp(okBmps[1]);
        recycleBmp(okBmps[2]);

        recycleBmp(left);
        recycleBmp(right);
        recycleBmp(up);
        recycleBmp(down);
    }

    private void recycleBmp(Bitmap bmp) {
        if (bmp != null) {
            bmp.recycle();
        }
    }

}
