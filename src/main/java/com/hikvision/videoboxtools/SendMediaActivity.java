/*
 * Base screen for browsing files of one type in a swipeable pager and pushing them to a connected
 * device. A subclass first calls initData with a file type, which copies matching entries from the
 * shared GalleryApplication list. It then calls initViewPager, which builds the adapter, starts
 * far into the page range and keeps mCurIndex and the title in step with the selected page. Each
 * push builds a PlayMediaMessage whose URL comes from the media server for the file's net id, and
 * sends it on a background SendTask, one at a time. Results reach the overridable onControlError
 * or onControlComplete hooks.
 */
package com.hikvision.videoboxtools;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hikvision.multiscreen.protocol.message.PlayMediaMessage;
import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.multiscreen.protocol.remote.RemoteControlCenter;
import com.hikvision.videoboxtools.adapter.IAdapterCreater;
import com.hikvision.videoboxtools.adapter.MediaDetailAdapter;
import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.rdlna.mediaserver.IMediaPusher;
import com.hikvision.videoboxtools.rdlna.mediaserver.MediaServer;
import com.hikvision.videoboxtools.util.CommonUtil;
import com.hikvision.videoboxtools.util.UploadFile;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class SendMediaActivity extends TitleActivity implements IMediaPusher, IAdapterCreater {

    private static final String TAG = "SendMediaActivity";

    protected ViewPager mViewPager;

    /**
     * Files of this screen's type, in the shared list's order; mCurIndex indexes into this list.
     */
    protected List<FileInfo> mFileInfos = new ArrayList<FileInfo>();

    protected int mCurIndex;

    private MediaDetailAdapter mImageAdapter;

    protected int mMediaType;

    private RemoteControlCenter mControlCenter;

    private TextView mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Position of the opened file within the filtered list, or 0 if the intent carries none.
        mCurIndex = getIntent().getIntExtra("KEY_FILE_INFO_INDEX", 0);
    }

    /**
     * Each call appends to the list, so calling it twice lists every file twice.
     */
    protected void initData(int type) {
        GalleryApplication app = GalleryApplication.getApplication(this);
        for (FileInfo fi : app.fileInfoList) {
            if (fi.getType() == type) {
                mFileInfos.add(fi);
            }
        }
    }

    protected void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.displayImage);
        mTitle = (TextView) findViewById(R.id.fileName);
        mImageAdapter = new MediaDetailAdapter(this, mFileInfos);
        mViewPager.setAdapter(mImageAdapter);
        // Starting 1000 rounds into the page range lets the user swipe backwards from the first
        // file. With 5 files and index 2 the pager starts at 5002, which maps back to 5002 % 5 =
        // 2.
        int startPosition = mFileInfos.size() * 1000 + mCurIndex;
        mViewPager.setCurrentItem(startPosition);
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // The page that was left is what onPageChange receives.
            private int lastPosition = startPosition;

            @Override
            public void onPageSelected(int position) {
                // The index and title are updated before the hook runs, so getFileInfo inside
                // onPageChange already returns the new page's file.
                initIndex(position);
                onPageChange(lastPosition);
                lastPosition = position;
                Log.i(TAG, "onPageSelected:" + position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        initTitle();

        View upload = findViewById(R.id.upload);
        upload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // The file is queued with the upload service; a FileNotFoundException from
                    // UploadFile shows an error toast instead.
                    FileInfo fi = getFileInfo();
                    UploadFile uf = new UploadFile(fi.getPath());
                    uf.fileType = fi.getType();
                    ControllerActivity.getUploadService().addUploadFile(uf);
                    showToast(R.string.addUploadingToast);
                }
                catch (FileNotFoundException e) {
                    showToast(R.string.playVideoErrorWhenUploadToast);
                }
            }
        });
        // Upload is hidden when no device is connected or the device reports isDeviceR2.
        if (ControllerActivity.connectDeviceInfo == null
                || ControllerActivity.connectDeviceInfo.isDeviceR2()) {
            upload.setVisibility(View.GONE);
        }
    }

    protected void onPageChange(int lastPosition) {
    }

    private void initTitle() {
        mTitle.setText(getFileInfo().getName());
    }

    /**
     * Maps a pager position back into the list: positions below the list size are used as they
     * are, and larger ones by remainder, e.g. 5002 with 5 files gives 2.
     */
    private void initIndex(int position) {
        mCurIndex = position;
        int size = mFileInfos.size();
        if (position >= size) {
            mCurIndex = position % size;
        }
        initTitle();
    }

    protected FileInfo getFileInfo() {
        return mFileInfos.get(mCurIndex);
    }

    /**
     * True once a push has found a connected device, since that is when the control center is
     * created; it then stays true for the screen's life.
     */
    public boolean hasSend() {
        return mControlCenter != null;
    }

    /**
     * Stops remote playback on exit, but only if something was pushed.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (hasSend()) {
            stopMedia();
        }
    }

    @Override
    public void onChangeMedia(FileInfo fileInfo) {
        if (hasSend()) {
            sendMedia(fileInfo);
        }
    }

    @Override
    public void sendMedia(FileInfo fileInfo) {
        this.push(PlayMediaMessage.CONTROL_PLAY, fileInfo);
    }

    protected void push(int control, FileInfo fileInfo) {
        push(control, fileInfo, 0);
    }

    /**
     * Does nothing but show a toast when no device is connected. A running send is cancelled
     * before the new one starts, so the newest command replaces it. A cancelled AsyncTask does not
     * run onPostExecute, so its hooks do not fire.
     */
    protected void push(int control, FileInfo fileInfo, int time) {
        if (initRemoteControlCenter()) {
            if (mSendTask != null) {
                mSendTask.cancel(true);
            }
            PlayMediaMessage pmm = new PlayMediaMessage();
            pmm.setControl(control);
            pmm.setMediaType(mMediaType);
            pmm.setUrl(MediaServer.getInstance().getUrl(fileInfo.getNetId()));
            pmm.setTime(time);
            mSendTask = new SendTask();
            mSendTask.execute(pmm);
        }
    }

    protected void showToast(int resId) {
        CommonUtil.showToast(SendMediaActivity.this, resId, Toast.LENGTH_SHORT);
    }

    /**
     * Returns true when a device is connected; the control center is created once and keeps the
     * device info it was first given.
     */
    private boolean initRemoteControlCenter() {
        /* 判断是否有连接的设备，没有则提示 */
        if (ControllerActivity.connectDeviceInfo == null) {
            showToast(R.string.notConnectDeviceToast);
        }
        else {
            if (mControlCenter == null) {
                mControlCenter = new RemoteControlCenter();
                mControlCenter.setDeviceInfo(ControllerActivity.connectDeviceInfo);
            }
            return true;
        }
        return false;
    }

    @Override
    public void stopMedia() {
        // The stop command is sent for whichever file is current.
        push(PlayMediaMessage.CONTROL_STOP, getFileInfo());
    }

    protected void onControlError(int control) {

    }

    protected void onControlComplete(int control, PushMessage pushMessage) {

    }

    /**
     * Returns no view here; ImageViewActivity overrides it to supply its page view.
     */
    @Override
    public View createView() {
        return null;
    }

    private SendTask mSendTask = null;

    /**
     * Runs one push off the main thread and reports a string resource id as its code. It returns 0
     * for success, the connection error message when the push returns no reply, and the push error
     * message on any exception.
     */
    private class SendTask extends AsyncTask<PlayMediaMessage, Integer, Integer> {

        /**
         * 返回运行结果码，0则成功，其他失败
         */
        @Override
        protected Integer doInBackground(PlayMediaMessage... pmm) {
            Log.i(TAG, "do control:" + pmm[0].getControl());
            // control and pushMessage are written here on the background thread and read in
            // onPostExecute; AsyncTask makes these writes visible on the main thread.
            control = pmm[0].getControl();
            try {
                pushMessage = mControlCenter.getRemotePush().pushing(pmm[0]);
                Log.i(TAG, "send over");
                if (pushMessage == null) {
                    return R.string.connectDeviceErrorToast;
                }
            }
            catch (Exception e) {
                Log.i(TAG, "control media e:" + e.toString());
                return R.string.pushMediaToDeviceToast;
            }
            return 0;
        }

        private int control;

        private PushMessage pushMessage;

        @Override
        protected void onPostExecute(Integer result) {
            // A positive result is a resource id, shown as a toast before the error hook runs.
            if (result > 0) {
                showToast(result);
                onControlError(control);
            }
            else {
                onControlComplete(control, pushMessage);
            }
        }
    }
}
