/*
 * Base activity that slides a top bar up and a bottom bar down out of view after a timeout, and
 * slides them back on the next toggle. Subclasses pass layout ids to initAnimationView, and the
 * handler delivers a delayed WHAT_DIS_TITLE message that runs startAnimation. startAnimation picks
 * animations from mIsShow before flipping it, and a new hide is scheduled only when the bars end
 * up shown.
 */
package com.hikvision.videoboxtools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 标题栏自动隐藏包装类,用户需告知所需要隐藏的标题栏View，在规定时间内没有操作会自动隐藏。<br>
 * 操作后顺序执行DIS_TIME时间的延时动作。
 * 
 */
public class TitleActivity extends Activity {
	/** 消失延迟时间 为1000毫秒(1秒)的倍数 */
	private static final long DIS_TIME = 1000 * 4L;
	public static final long ANI_TIME = 400L;
	/**
	 * Message code for the auto-hide timeout; a subclass must not use this value for its own
	 * messages, or onHandleMessage will toggle the bars.
	 */
	private static final int WHAT_DIS_TITLE = 10000;

	/** 所要隐藏的标题栏、底栏View */
	protected View mTitleView;
	protected View mBottomView;

	/** 隐藏动画 */
	private Animation mUpIn, mUpOut, mBottomIn, mBottomOut;

	/**
	 * Called on each toggle with the state before the flip, so true means the bars are about to
	 * hide.
	 */
	private OnAnimationListener onListener;

	/** 当前标题栏是否是显示状态 */
	private boolean mIsShow = true;

	public void setOnAnimationListener(OnAnimationListener ol) {
		onListener = ol;
	}

	/**
	 * The default Handler is bound to the looper of the thread creating the activity, so every
	 * message, the subclass's own included, reaches onHandleMessage there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onHandleMessage(msg);
		}
	};

	/**
	 * A subclass that overrides this must still pass WHAT_DIS_TITLE here, otherwise the timeout
	 * fires with no effect.
	 */
	protected void onHandleMessage(Message message) {
		switch (message.what) {
		case WHAT_DIS_TITLE:
			// 在规定时间内没有操作会自动隐藏
			removeAni();
			startAnimation();
			break;
		}
	}

	protected void sendMessage(int what) {
		mHandler.sendEmptyMessage(what);
	}

	protected void sendMessageDelayed(int what, long delayMillis) {
		mHandler.sendEmptyMessageDelayed(what, delayMillis);
	}

	protected void sendMessage(Message message) {
		mHandler.sendMessage(message);
	}

	protected void sendMessageDelayed(Message message, long delayMillis) {
		mHandler.sendMessageDelayed(message, delayMillis);
	}

	protected void removeMessage(int what) {
		mHandler.removeMessages(what);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startAni();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeAni();
	}

	/**
	 * 执行DIS_TIME时间后标题栏自动隐藏动画
	 */
	protected void startAni() {
		sendMessageDelayed(WHAT_DIS_TITLE, DIS_TIME);
	}

	protected void removeAni() {
		removeMessage(WHAT_DIS_TITLE);
	}

	/**
	 * Ids of 0 or below are skipped, leaving that view null so startAnimation animates only the
	 * other bar.
	 */
	protected void initAnimationView(int topId, int bottomId) {
		if (topId > 0) {
			mTitleView = findViewById(topId);
		}
		if (bottomId > 0) {
			mBottomView = findViewById(bottomId);
		}
	}

	/**
	 * Only called when mTitleView is non-null. The height is read when each animation is first
	 * built and then cached, e.g. a 120 px bar slides from 0 to -120 over ANI_TIME (400 ms); a
	 * later height change keeps the old distance.
	 */
	private Animation getUpAnimation() {
		if (mIsShow) {
			if (mUpOut == null) {
				mUpOut = new TranslateAnimation(0, 0, 0, -mTitleView.getHeight());
				mUpOut.setInterpolator(new DecelerateInterpolator());
				mUpOut.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The view stays visible while it slides, and GONE afterwards frees its
						// layout space.
						mTitleView.setVisibility(View.GONE);
					}
				});
				mUpOut.setDuration(TitleActivity.ANI_TIME);
			}
			return mUpOut;
		} else {
			if (mUpIn == null) {
				mUpIn = new TranslateAnimation(0, 0, -mTitleView.getHeight(), 0);
				mUpIn.setInterpolator(new DecelerateInterpolator());
				mUpIn.setDuration(TitleActivity.ANI_TIME);
			}
			// Made visible before the slide-in starts so it is drawn while it moves down from
			// above.
			mTitleView.setVisibility(View.VISIBLE);
			return mUpIn;
		}
	}

	private Animation getBottomAnimation() {
		if (mIsShow) {
			if (mBottomOut == null) {
				mBottomOut = new TranslateAnimation(0, 0, 0, mBottomView.getHeight());
				mBottomOut.setInterpolator(new DecelerateInterpolator());
				mBottomOut.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mBottomView.setVisibility(View.GONE);
					}
				});
				mBottomOut.setDuration(TitleActivity.ANI_TIME);
			}
			return mBottomOut;
		} else {
			if (mBottomIn == null) {
				mBottomIn = new TranslateAnimation(0, 0, mBottomView.getHeight(), 0);
				mBottomIn.setInterpolator(new DecelerateInterpolator());
				mBottomIn.setDuration(TitleActivity.ANI_TIME);
			}
			mBottomView.setVisibility(View.VISIBLE);
			return mBottomIn;
		}
	}

	/**
	 * 隐藏固定标题栏与底栏
	 */
	protected void hideTitle() {
		// Guarded because startAnimation toggles; calling it while hidden would show the bars
		// instead.
		if (mIsShow) {
			startAnimation();
		}
	}

	/**
	 * 标题栏是否是显示状态
	 * 
	 * @return 当前状态
	 */
	public boolean isShow() {
		return mIsShow;
	}

	public void startAnimation() {
		if (mTitleView != null) {
			mTitleView.startAnimation(getUpAnimation());
		}
		if (mBottomView != null) {
			mBottomView.startAnimation(getBottomAnimation());
		}
		if (onListener != null) {
			onListener.onAnimation(mIsShow);
		}
		// Flipped after the getters, which choose hide or show from the old value.
		mIsShow = !mIsShow;
		// Clearing any pending timeout and then scheduling a fresh one restarts the 4 s countdown
		// after showing; after hiding nothing is scheduled, so the bars stay hidden until the next
		// toggle.
		removeAni();

		if (mIsShow) {
			startAni();
		}
	}

	public interface OnAnimationListener {
		public void onAnimation(boolean isShow);
	}
}
