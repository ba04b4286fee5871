/*
 * Lets the user play the videos of a swipeable gallery on the phone, or hand the current one to a
 * connected box and control it from here. Local playback is polled once a second through
 * WHAT_VIDEO_PROGRESS messages. Remote progress arrives as type 773 push messages, which handle()
 * turns into WHAT_GET_VIDEO_PROGRESS messages. Both kinds of message end in onHandleMessage, which
 * updates the time labels and the seek bar. The isSend flag sends every play, pause and seek
 * either to the local IVideoOperator or to push(). A wake lock keeps the screen on from play or
 * send until pause or onPause.
 */
package com.hikvision.videoboxtools;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.hikvision.multiscreen.protocol.message.DefaultResponseMessage;
import com.hikvision.multiscreen.protocol.message.PlayMediaMessage;
import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.multiscreen.protocol.message.PushMessageHead;
import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.service.PushServerService;
import com.hikvision.videoboxtools.view.CustomSeekBar;
import com.hikvision.videoboxtools.view.IVideoOperator;
import com.hikvision.videoboxtools.view.VideoDetailView;

public class VideoViewActivity extends SendMediaActivity implements View.OnClickListener,
		PushServerService.OnHandlePushMessage, TitleActivity.OnAnimationListener,
		CustomSeekBar.OnCustomSeekBarChangeListener {
	private static final String TAG = "VideoViewActivity";

	private View mSmallPlay, mSmallPause, mBigPlay, mBigPause;
	/**
	 * Times from the player and from push messages are in milliseconds, while the seek bar counts
	 * whole seconds, so values are divided or multiplied by ONE_SEC when crossing between them.
	 */
	private static final int ONE_HOUR = 3600 * 1000;
	private static final int ONE_MIN = 60 * 1000;
	private static final int ONE_SEC = 1000;
	private TextView mPlayTextView, mAllTextView;
	/** 和DLNAbox心跳同步时间和进度，更新UI */
	private static final int WHAT_GET_VIDEO_PROGRESS = 2;
	/** RBox播放进度，更新UI */
	private static final int WHAT_VIDEO_PROGRESS = 1;
	/** RBox播放进度刷新间隔 */
	private static final long VIDEO_PROGRESS_TIME = 1000;

	/**
	 * True while the current video is handed to the box; set when sending, cleared by onDlnaStop
	 * and by a failed CONTROL_PLAY.
	 */
	private boolean isSend = false;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Tracks whether lockScreen has acquired the wake lock, so releaseScreen never releases a lock
	 * that was not taken.
	 */
	private boolean isLock = false;
	/** 大按钮出现的消失动画 */
	private Animation mRepauseHideAnimation, mRepauseShowAnimation;

	private CustomSeekBar mSeekBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view);
		// 视频播放
		mMediaType = PlayMediaMessage.MEDIA_TYPE_VEDIO;
		mSmallPlay = findViewById(R.id.playVideo);
		mSmallPause = findViewById(R.id.pauseVideo);
		mBigPlay = findViewById(R.id.playDlnaVideo);
		mBigPause = findViewById(R.id.pauseDlnaVideo);
		View mSend = findViewById(R.id.sendVideoToR);
		mSend.setOnClickListener(this);
		findViewById(R.id.backToLastPage).setOnClickListener(this);
		mSmallPlay.setOnClickListener(this);
		mSmallPause.setOnClickListener(this);
		mBigPlay.setOnClickListener(this);
		mBigPause.setOnClickListener(this);
		setOnAnimationListener(this);
		mPlayTextView = (TextView) findViewById(R.id.videoPlayTime);
		mAllTextView = (TextView) findViewById(R.id.videoAllTime);
		mSeekBar = (CustomSeekBar) findViewById(R.id.playback_seeker);
		mSeekBar.setEnabled(false);
		mSeekBar.setListener(this);
		initAnimationView(R.id.topLayout, R.id.bottomLayout);
		// Registers this activity for type 773 push messages, which arrive in handle(); onDestroy
		// removes the registration.
		initData(3);
		initViewPager();
		disTime(mPlayTextView, 0);
		disTime(mAllTextView, 0);
		PushServerService.getInstance().addHandler(773, this);
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		// Play may be pressed again while the lock is held (after a video completes); one release
		// must still let the screen go.
		mWakeLock.setReferenceCounted(false);
		// Without a connected device there is nowhere to send, so the send button is hidden.
		if (ControllerActivity.connectDeviceInfo == null) {
			mSend.setVisibility(View.GONE);
		}
	}

	@Override
	public View createView() {
		return new VideoDetailView(this);
	}

	/**
	 * 准备好进行播放,若是当前就是该视频，准备好后播放初始化动作
	 */
	public void prepareVideoComplete(IVideoOperator ivo, FileInfo fi) {
		// Only the page currently shown may reset the controls, because other pages can finish
		// preparing too.
		if (fi.getPath().equals(getFileInfo().getPath())) {
			changeVideo(ivo);
		}
	}

	/**
	 * 播放完成，播放控制初始化
	 */
	public void playComplete(IVideoOperator ivo, FileInfo fi) {
		disTime(mPlayTextView, 0);
		mSeekBar.setProgress(0);
		mSeekBar.refleshUI();
		// Restores the big play button and stops the one-second polling.
		onVideoPause();
	}

	/**
	 * 换视频
	 */
	private void changeVideo(IVideoOperator ivo) {
		disTime(mPlayTextView, 0);
		// The seek bar total is set in seconds, for example 90500 ms gives 90, and the local
		// player is rewound to match the zeroed labels.
		int all = ivo.getVideoTime();
		disTime(mAllTextView, all);
		mSeekBar.setProgress(0);
		ivo.seekTo(0);
		mSeekBar.setTotal((all / ONE_SEC));
	}

	/**
	 * 显示时间
	 */
	private void disTime(TextView tv, int time) {
		// Splits milliseconds into hours, minutes and seconds; for example 3725000 gives 1 h,
		// 125000 ms left gives 2 min, 5000 ms gives 5 s, shown as "01:02:05".
		String t = convert(time / ONE_HOUR) + ":" + convert(time % ONE_HOUR / ONE_MIN) + ":"
				+ convert(time % ONE_MIN / ONE_SEC);
		tv.setText(t);
	}

	private String convert(int t) {
		// Pads single digits to two characters; a value of 100 hours or more is shown in full.
		return t == 0 ? "00" : t < 10 ? "0" + t : "" + t;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When the video is with the box it keeps playing there; only local playback is paused and
		// stopped.
		releaseScreen();
		if (!hasSend()) {
			IVideoOperator ivo = getCurrentItem();
			if (ivo != null) {
				ivo.pause();
				ivo.stop();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		IVideoOperator iv = getCurrentItem();
		if (iv != null) {
			iv.stop();
		}
		// Both pending message kinds are dropped so no update reaches the views after destruction.
		removeProgressHandler();
		removeGetPos();
		PushServerService.getInstance().removeHandler(773);
	}

	/**
	 * 切换视频
	 */
	@Override
	protected void onPageChange(int lastPosition) {
		// Moving to another page ends any remote playback first; onDlnaStop then clears isSend and
		// restores the local controls.
		if (hasSend()) {
			stopMedia();
		}
		onDlnaStop();
		mSeekBar.setEnabled(false);
		changeVideo(getCurrentItem());
		removeProgressHandler();
	}

	@Override
	public boolean hasSend() {
		return isSend;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backToLastPage:
			// This stops the local player before the activity closes.
			getCurrentItem().stop();
			finish();
			break;
		case R.id.playVideo:
		case R.id.playDlnaVideo:
			play();
			break;
		case R.id.pauseVideo:
		case R.id.pauseDlnaVideo:
			pause();
			break;
		case R.id.sendVideoToR:
			if (hasSend()) {
				Log.i(TAG, "pushing, please waitting!");
				showToast(R.string.playVideoWhenSendingToast);
			} else {
				// 发送MV到R
				// 先释放播放资源，而后交由R进行播放
				// The local player stops first so the video does not play in two places. isSend is
				// set before onDlnaStart, which shows the big pause button only while hasSend is
				// true.
				getCurrentItem().stop();
				removeProgressHandler();
				isSend = true;
				sendMedia(getFileInfo());
				onDlnaStart();
				lockScreen();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Scans the pager's live child views for the one whose position equals the pager's current
	 * index; returns null when no child matches. Every child is cast to VideoDetailView.
	 */
	private IVideoOperator getCurrentItem() {
		IVideoOperator ivo = null;
		int childCount = mViewPager.getChildCount();
		for (int i = 0; i < childCount; i++) {
			VideoDetailView view = (VideoDetailView) mViewPager.getChildAt(i);
			if (view.getPosition() == mViewPager.getCurrentItem()) {
				ivo = view;
				break;
			}
		}
		return ivo;
	}

	@Override
	protected void onHandleMessage(Message message) {
		super.onHandleMessage(message);
		// Self-repeating poll: the pending message is removed, the position is read, and the next
		// read is scheduled 1000 ms later.
		if (message.what == WHAT_VIDEO_PROGRESS) {
			// 移除消息
			removeProgressHandler();
			// 获得当前视频位置
			int cur = getCurrentItem().getCurTime();
			disTime(mPlayTextView, cur);
			mSeekBar.setProgress(cur / ONE_SEC);
			mSeekBar.refleshUI();
			startProgressHandler();
		} else if (message.what == WHAT_GET_VIDEO_PROGRESS) {
			removeGetPos();
			// arg1 is the box's play position and arg2 its total length, both in milliseconds, as
			// packed by delayGetPos.
			disTime(mPlayTextView, message.arg1);
			disTime(mAllTextView, message.arg2);
			mSeekBar.setProgress(message.arg1 / ONE_SEC);
			mSeekBar.setTotal(message.arg2 / ONE_SEC);
			mSeekBar.refleshUI();
			// A position equal to the total means the box has reached the end, so the remote state
			// is reset.
			if (message.arg1 == message.arg2) {
				onDlnaStop();
			}
		}
	}

	/**
	 * 发送到Rbox，有大暂停和进度条
	 */
	private void onDlnaStart() {
		// Paging is disabled so the user cannot swipe to another video while one is playing.
		mViewPager.setEnabled(false);
		mSeekBar.setEnabled(true);
		mBigPause.setVisibility(hasSend() ? View.VISIBLE : View.GONE);
		mBigPlay.setVisibility(View.GONE);
	}

	/**
	 * 恢复APP本地播放，进度条消失，其他按钮出现
	 */
	private void onDlnaPause() {
		// This path also serves local pauses, and it re-enables paging.
		mViewPager.setEnabled(true);
		mBigPause.setVisibility(View.GONE);
		mBigPlay.setVisibility(View.VISIBLE);
	}

	/**
	 * 去掉进度条
	 */
	private void onDlnaStop() {
		onDlnaPause();
		mSeekBar.setEnabled(false);
		isSend = false;
	}

	/**
	 * RBox本地播放，开始UI变化
	 */
	public void onVideoStart() {
		// Also used for local playback; with isSend false the big pause button stays hidden.
		onDlnaStart();
		startProgressHandler();
	}

	/**
	 * RBox本地播放，暂停UI变化
	 */
	public void onVideoPause() {
		onDlnaPause();
		removeProgressHandler();
	}

	/**
	 * 播放，包括本地播放和DLNA播放
	 */
	private void play() {
		lockScreen();
		if (hasSend()) {
			// Remote playback is resumed with CONTROL_REPLAY rather than resent.
			push(PlayMediaMessage.CONTROL_REPLAY, getFileInfo());
			onDlnaStart();
		} else {
			getCurrentItem().start();
			mBigPause.setVisibility(View.GONE);
		}
	}

	private void lockScreen() {
		mWakeLock.acquire();
		isLock = true;
	}

	private void releaseScreen() {
		if (isLock) {
			mWakeLock.release();
			isLock = false;
		}
	}

	/**
	 * 暂停，包括本地暂停和DLNA暂停
	 */
	private void pause() {
		// The wake lock is released before either branch, so the screen may turn off once paused.
		releaseScreen();
		if (hasSend()) {
			push(PlayMediaMessage.CONTROL_PAUSE, getFileInfo());
			onDlnaPause();
		} else {
			getCurrentItem().pause();
		}
	}

	private void seekTo(int time) {
		if (hasSend()) {
			// time is in milliseconds; for example, a bar stopped at 42 gives 42000.
			push(PlayMediaMessage.CONTROL_SEEK, getFileInfo(), time);
		} else {
			getCurrentItem().seekTo(time);
		}
	}

	private void removeProgressHandler() {
		removeMessage(WHAT_VIDEO_PROGRESS);
	}

	private void startProgressHandler() {
		sendMessageDelayed(WHAT_VIDEO_PROGRESS, VIDEO_PROGRESS_TIME);
	}

	private void removeGetPos() {
		removeMessage(WHAT_GET_VIDEO_PROGRESS);
	}

	/**
	 * Drops any report not yet handled so only the newest position is drawn, then queues this one
	 * at once.
	 */
	private void delayGetPos(int pro, int all) {
		removeGetPos();
		Message msg = new Message();
		msg.what = WHAT_GET_VIDEO_PROGRESS;
		msg.arg1 = pro;
		msg.arg2 = all;
		sendMessage(msg);
	}

	@Override
	protected void onControlError(int control) {
		// Undoes the UI change of the control that failed: a failed first send clears isSend, a
		// failed replay shows the paused state, and a failed pause shows the playing state again.
		if (control == PlayMediaMessage.CONTROL_PLAY) {
			isSend = false;
			onDlnaPause();
		} else if (control == PlayMediaMessage.CONTROL_REPLAY) {
			onDlnaPause();
		} else if (control == PlayMediaMessage.CONTROL_PAUSE) {
			onDlnaStart();
		}
	}

	@Override
	public PushMessage handle(PushMessage msg) {
		int type = msg.getHead().getType();
		Log.i(TAG, "receive message=" + type);
		if (type == 773) {
			PlayMediaMessage playMediaReq = (PlayMediaMessage) msg;
			delayGetPos(playMediaReq.getTime(), playMediaReq.getAllTime());
		}
		// 返回正常信息
		DefaultResponseMessage res = new DefaultResponseMessage();
		PushMessageHead head = new PushMessageHead();
		head.setType(769);
		res.setHead(head);
		res.setCode(0);
		return res;
	}

	@Override
	public void onAnimation(boolean hide) {
		startAnimation(hide);
	}

	/**
	 * 大按钮出现和消失控制
	 */
	private void startAnimation(boolean hide) {
		// The big pause button fades only while the current video plays. The two animations are
		// built on first use and reused, and the fade-out hides the button only when it ends.
		if (getCurrentItem().isPlaying()) {
			if (hide) {
				if (mRepauseHideAnimation == null) {
					mRepauseHideAnimation = new AlphaAnimation(1.0f, 0.0f);
					mRepauseHideAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mBigPause.setVisibility(View.GONE);
						}
					});
					mRepauseHideAnimation.setDuration(400);
				}
				mBigPause.startAnimation(mRepauseHideAnimation);
			} else {
				if (mRepauseShowAnimation == null) {
					mRepauseShowAnimation = new AlphaAnimation(0.0f, 1.0f);
					mRepauseShowAnimation.setDuration(400);
				}
				mBigPause.setVisibility(View.VISIBLE);
				mBigPause.startAnimation(mRepauseShowAnimation);
			}
		}
	}

	@Override
	public void onStartChange(CustomSeekBar csb, int progress) {
		Log.i(TAG, "start=" + progress);
		removeAni();
		// Polling stops during a drag so the timer does not move the thumb under the finger.
		removeProgressHandler();
	}

	@Override
	public void onProgressChanged(CustomSeekBar csb, int progress) {
		Log.i(TAG, "change=" + progress);
		// Shows the dragged position in real time, converting seconds back to milliseconds.
		disTime(mPlayTextView, progress * ONE_SEC);
	}

	@Override
	public void onStopChange(CustomSeekBar csb, int progress) {
		Log.i(TAG, "stop=" + progress);
		seekTo(progress * ONE_SEC);
		startAni();
		// Only local playback needs the poll restarted; remote positions keep arriving as push
		// messages.
		if (!hasSend()) {
			startProgressHandler();
		}
	}

}
