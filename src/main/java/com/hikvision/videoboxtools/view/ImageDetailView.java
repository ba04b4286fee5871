/*
 * Shows one image file as a page, first with a shared placeholder and then with a possibly
 * downsampled bitmap decoded off the UI thread. setFileInfo schedules a load 200 ms later through
 * the handler, and the handler starts a LoadImageTask. That task decodes in the background and
 * sets the scale type and bitmap when it completes. A newer load cancels the running one, and
 * onDestory drops both the pending message and any running task.
 */
package com.hikvision.videoboxtools.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.hikvision.base.util.ImageUtil;
import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.SendMediaActivity;
import com.hikvision.videoboxtools.entity.FileInfo;

public class ImageDetailView extends ImageView implements IPagerView {
    private static final String TAG = "ImageDetailView";
    /**
     * Static, so every instance shares one placeholder, created from the resources of the first
     * view that needs it.
     */
    private static Drawable mDefaultDrawable;

    private static final int WHAT_LOAD_IMAGE = 1;
    private FileInfo mFileInfo;

    private class BitmapInfo {
        Bitmap bitmap;
        ScaleType type = ScaleType.CENTER_INSIDE;
    };

    private LoadImageTask mLoadImageTask = null;
    private class LoadImageTask extends AsyncTask<String, Integer, BitmapInfo> {
        @Override
        protected BitmapInfo doInBackground(String... params) {
            BitmapInfo result = null;
            Log.i(TAG, "load image=" + params[0]);
            try {
                result = getBitmapFromFile(params[0], ImageDetailView.this);
            } catch (Exception e) {
                Log.w(TAG, "load image e=" + e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(BitmapInfo result) {
            // Clearing the field means later loadImage or onDestory calls do not cancel a task
            // that has already finished.
            mLoadImageTask = null;
            // A failed decode yields null here and leaves the placeholder showing.
            if (!isCancelled() && result != null) {
                setScaleType(result.type);
                setImageBitmap(result.bitmap);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_LOAD_IMAGE) {
                // Dropping other pending load messages means several quick setFileInfo calls lead
                // to a single load, which reads the latest mFileInfo.
                mHandler.removeMessages(WHAT_LOAD_IMAGE);
                loadImage(mFileInfo.getPath());
            }
        }
    };

    public ImageDetailView(SendMediaActivity context) {
        super(context);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    private Drawable getDefault() {
        if (mDefaultDrawable == null) {
            mDefaultDrawable = getContext().getResources().getDrawable(R.drawable.image_default);
        }
        return mDefaultDrawable;
    }

    @Override
    public void setFileInfo(FileInfo fi, int position) {
        mFileInfo = fi;
        // The 200 ms delay lets the placeholder show first, and a page that is destroyed before
        // then never starts decoding.
        mHandler.sendEmptyMessageDelayed(WHAT_LOAD_IMAGE, 200);
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageDrawable(getDefault());
    }

    @Override
    public void onDestory() {
        mHandler.removeMessages(WHAT_LOAD_IMAGE);
        if (mLoadImageTask != null) {
            mLoadImageTask.cancel(true);
        }
    }

    private void loadImage(String path) {
        if (mLoadImageTask != null) {
            mLoadImageTask.cancel(true);
        }
        mLoadImageTask = new LoadImageTask();
        mLoadImageTask.execute(path);
    }

    public BitmapInfo getBitmapFromFile(String path, ImageView img) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inJustDecodeBounds = true;
        // read only the image bounds first
        BitmapFactory.decodeFile(path, opts);

        // The sample size comes from ImageUtil.computeSampleSize using the bounds just read, and
        // it decides the scale type below.
        opts.inSampleSize = ImageUtil.computeSampleSize(opts, -1, 128*2048);

        Log.i(TAG, "old=" + opts.outWidth + "," + opts.outHeight + ", size=" + opts.inSampleSize);
        opts.inJustDecodeBounds = false;
        Bitmap bit = BitmapFactory.decodeFile(path, opts);
        
        // A reduced bitmap uses FIT_CENTER, which scales it to fill the view while keeping its
        // aspect; a full-size one uses CENTER_INSIDE, which only shrinks and never enlarges.
        if (opts.inSampleSize > 1) {
            BitmapInfo info = new BitmapInfo();
            info.bitmap = bit;
            info.type = ScaleType.FIT_CENTER;
            return info;
        }
        
        Log.i(TAG, "2new=" + bit.getWidth() + "," + bit.getHeight());
        BitmapInfo info = new BitmapInfo();
        info.bitmap = bit;
        info.type = ScaleType.CENTER_INSIDE;

        return info;
    }
}
