/*
 * Shows one video file as a pager page: first a thumbnail cover, then playback by a MediaPlayer
 * drawing into a centred SurfaceView. setFileInfo posts a delayed message whose handler starts
 * LoadImageTask for the thumbnail. The first start() only creates the player and begins async
 * preparation. onPrepared then calls start() again, which plays from mCurrentTime, the position
 * saved by pause, stop and seekTo. The owning activity hears of each step, and while its hasSend()
 * is true, start() and pause() only notify it and leave the local player alone.
 */
package com.hikvision.videoboxtools.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.VideoViewActivity;
import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.util.CommonUtil;

import java.io.IOException;

/**
 * 视频类componts
 *
 */
public class VideoDetailView extends RelativeLayout implements IPagerView, SurfaceHolder.Callback,
        IVideoOperator, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnPreparedListener {

    private static final String TAG = "VideoDetailView";

    private static final int WHAT_LOAD_VIDEO = 1;

    private static final int WHAT_START_PLAY = 2;

    /**
     * Owning activity: it receives every playback and media-change callback, and through hasSend()
     * and isShow() it decides how start and pause behave.
     */
    private VideoViewActivity mMediaPusher;

    private SurfaceView mSurfaceView;

    /**
     * Full-size cover holding the thumbnail; onPrepared hides it once the video can play.
     */
    private ImageView mImage;

    private ImageView mRepauseButton;

    private ImageView mReplayButton;

    private SurfaceHolder holder;

    /**
     * Null until initPlay; stop, onDestory and a failed setDataSource set it back to null, and a
     * null player means the next start() builds a new one.
     */
    private MediaPlayer player;

    /**
     * Resume position in milliseconds, applied by start() after player.start().
     */
    private int mCurrentTime = 0;

    private int mPosition;

    public VideoDetailView(VideoViewActivity context) {
        super(context);
        this.mMediaPusher = context;
        this.setBackgroundColor(context.getResources().getColor(R.color.touchview_color));
        initView(context);
    }

    private void initView(Context context) {
        // Clicks on the layout, the surface and the cover all go to the activity's startAnimation.
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mMediaPusher.startAnimation();
            }
        });
        //surface view
        mSurfaceView = new SurfaceView(context);
        // The surface starts as a centred wrap-content child; onVideoSizeChanged replaces these
        // params with margins fitted to the video.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(mSurfaceView, lp);
        mSurfaceView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mMediaPusher.startAnimation();
            }
        });

        //image view
        mImage = new ImageView(context);
        // The cover is added after the surface so it draws above it; the two buttons are added
        // later and sit on top of both.
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mImage, lp);
        mImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mMediaPusher.startAnimation();
            }
        });

        //replay button
        mReplayButton = new ImageView(context);
        mReplayButton.setImageResource(R.drawable.replay_video_btn_bg);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(mReplayButton, lp);
        mReplayButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                start();
            }
        });

        //repause button
        mRepauseButton = new ImageView(context);
        mRepauseButton.setImageResource(R.drawable.repause_video_btn_bg);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(mRepauseButton, lp);
        mRepauseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pause();
            }
        });
        mRepauseButton.setVisibility(View.GONE);

        mReplayButton.setVisibility(View.GONE);

        // The holder's callbacks are empty; the holder itself is handed to the player in initPlay.
        holder = mSurfaceView.getHolder();
        holder.addCallback(this);
    }

    private FileInfo mFileInfo;

    @Override
    public void setFileInfo(FileInfo fi, int position) {
        this.mFileInfo = fi;
        mImage.setVisibility(View.VISIBLE);
        // Covers the page in the plain background colour until the new thumbnail or video replaces
        // it.
        mImage.setBackgroundColor(mMediaPusher.getResources().getColor(R.color.touchview_color));
        mHandler.sendEmptyMessageDelayed(WHAT_LOAD_VIDEO, 200);
        this.mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_LOAD_VIDEO:
                    mHandler.removeMessages(WHAT_LOAD_VIDEO);
                    // Reads mFileInfo when the message runs, not when it was posted.
                    loadImage(mFileInfo.getPath());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a fresh player on each call. prepareAsync returns at once, and the player only starts
     * later, when onPrepared calls start().
     */
    private void initPlay() {
        player = new MediaPlayer();
        player.reset();
        try {
            player.setDataSource(mFileInfo.getPath());
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnErrorListener(this);
            player.setOnVideoSizeChangedListener(this);
        } catch (IOException e) {
            Log.i(TAG, "setDataSource e:" + e.toString());
            // A file that cannot be opened is reported as a play error, and the idle player is
            // dropped, so a later start() tries the file again.
            player.release();
            player = null;
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }

        player.setDisplay(holder);
    }

    private LoadImageTask mLoadImageTask = null;

    @Override
    public void onDestory() {
        mHandler.removeMessages(WHAT_LOAD_VIDEO);
        mHandler.removeMessages(WHAT_START_PLAY);
        if (mLoadImageTask != null) {
            mLoadImageTask.cancel(true);
        }
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        player = null;
        mImage.setImageBitmap(null);
        mCurrentTime = 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    /**
     * After start(), the activity is told the video is ready, and the cover is then hidden so the
     * surface shows.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (player != null) {
            start();
            mMediaPusher.prepareVideoComplete(this, mFileInfo);
            mImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width != 0 && height != 0) {
            // Narrows the surface horizontally to keep the video's aspect ratio at full height.
            // Example: a 1920x1080 view with 640x480 video gives 1080*640/480 = 1440, so the
            // margin is 240. A video wider than the view is kept at full width instead, with
            // margins above and below.
            int margin = (getWidth() - (getHeight() * width / height)) / 2;
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            if (margin >= 0) {
                lp.setMargins(margin, 0, margin, 0);
            } else {
                // Example of a wider video: in a 1280x720 view, 1920x800 video gives 1280 - 1728 <
                // 0. The code then takes 1280*800/1920 = 533, so the margin is (720 - 533) / 2 =
                // 93.
                margin = (getHeight() - (getWidth() * height / width)) / 2;
                lp.setMargins(0, margin, 0, margin);
            }
            mSurfaceView.setLayoutParams(lp);
        } else {
            Log.i(TAG, "invalid video width(" + width + ") or height(" + height + ")");
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call onCompletion itself;
     * that call is made here directly after the toast.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "play error:" + what + ", extra=" + extra);
        CommonUtil.showToast(mMediaPusher, R.string.playVideoErrorToast, Toast.LENGTH_SHORT);
        // Passes the field, which is null when the error comes from initPlay.
        onCompletion(player);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mRepauseButton.setVisibility(View.GONE);
        mMediaPusher.playComplete(this, mFileInfo);
    }

    @Override
    public boolean start() {
        boolean isSuccess = true;
        if (mMediaPusher.hasSend()) {
            mReplayButton.setVisibility(View.GONE);
            if (!mMediaPusher.isShow()) {
                mRepauseButton.setVisibility(View.GONE);
            }
            mMediaPusher.onVideoStart();
        } else {
            if (player == null) {
                initPlay();
                isSuccess = false;
            } else {
                mReplayButton.setVisibility(View.GONE);
                if (!mMediaPusher.isShow()) {
                    mRepauseButton.setVisibility(View.GONE);
                }
                player.start();
                // Resumes at the saved position; after stop(), for example at 42000 ms, the next
                // start() rebuilds the player and onPrepared's start() seeks back to 42000.
                player.seekTo(mCurrentTime);
                mMediaPusher.onVideoStart();
            }
        }
        return isSuccess;
    }

    @Override
    public void pause() {
        if (mMediaPusher.hasSend()) {
            mRepauseButton.setVisibility(View.GONE);
            mMediaPusher.onVideoPause();
        } else {
            if (player == null) {
                Log.i(TAG, "surface do not created.");
            } else {
                mCurrentTime = player.getCurrentPosition();
                mRepauseButton.setVisibility(View.GONE);
                player.pause();
                mMediaPusher.onVideoPause();
            }
        }
    }

    @Override
    public void stop() {
        if (player == null) {
            Log.i(TAG, "surface do not created.");
        } else {
            mCurrentTime = player.getCurrentPosition();
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void seekTo(int msec) {
        if (player == null) {
            Log.i(TAG, "surface do not created.");
        } else {
            player.seekTo(msec);
            mCurrentTime = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        boolean res = false;
        if (player == null) {
            Log.i(TAG, "surface do not created.");
        } else {
            res = player.isPlaying();
        }
        return res;
    }

    @Override
    public boolean isCurrentItem(FileInfo fi) {
        // Items are matched by file path; setFileInfo must have run first.
        return fi.getPath().equals(mFileInfo.getPath());
    }

    @Override
    public int getVideoTime() {
        // Duration in milliseconds from the player, or 0 while no player exists.
        int time = 0;
        if (player != null) {
            time = player.getDuration();
            Log.i(TAG, "time=" + time);
        }
        return time;
    }

    @Override
    public int getCurTime() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    /**
     * The pause button is hidden either way; true leaves the replay button as it is.
     */
    public void setOperatorVisiable(boolean isVisiable) {
        if (!isVisiable) {
            mReplayButton.setVisibility(View.GONE);
        }
        mRepauseButton.setVisibility(View.GONE);
    }

    /**
     * 获取文件的缩略图
     * 
     * @param path
     */
    private void loadImage(String path) {
        // Cancels any earlier thumbnail task, so only the latest path can set the cover.
        if (mLoadImageTask != null) {
            mLoadImageTask.cancel(true);
        }
        mLoadImageTask = new LoadImageTask();
        mLoadImageTask.execute(path);
    }

    private class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work and tells the activity the page's
            // media is changing.
            mMediaPusher.onChangeMedia(mFileInfo);
        }

        @SuppressLint("NewApi")
        @Override
        protected Bitmap doInBackground(String... paths) {
            Bitmap bitmap = null;
            try {
                // A missing or unreadable file can yield null or throw; either way null is
                // returned and the cover keeps its plain colour.
                bitmap = ThumbnailUtils.createVideoThumbnail(paths[0], Video.Thumbnails.MINI_KIND);
            } catch (Exception e) {
                Log.w(TAG, "load image e=" + e.toString());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Cleared so the next loadImage does not cancel a task that has already finished.
            mLoadImageTask = null;
            if (!isCancelled() && result != null) {
                mImage.setImageBitmap(result);
            }
        }
    }
}
