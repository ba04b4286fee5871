/*
 * Full-screen image viewer built on SendMediaActivity, showing files of type 2 with an optional
 * slideshow and mirroring of the current image to a connected device. Both features run on delayed
 * messages handled in onHandleMessage. A play message advances the pager every two seconds and
 * schedules itself again, and each page change schedules a send 200 ms later. Once an image has
 * been pushed, each page the user settles on is pushed again through onChangeMedia, and leaving
 * the screen stops playback.
 */
package com.hikvision.videoboxtools;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.hikvision.multiscreen.protocol.message.PlayMediaMessage;
import com.hikvision.videoboxtools.view.ImageDetailView;

public class ImageViewActivity extends SendMediaActivity implements View.OnClickListener {

    private static final String TAG = "ImageViewActivity";

    private static final int WHAT_PLAY = 1;

    private static final int WHAT_SEND_IMAGE = 2;

    /**
     * Delay between slideshow steps, in milliseconds.
     */
    private static final long DIS_IMAGE_TIME = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        mMediaType = PlayMediaMessage.MEDIA_TYPE_IMAGE;
        View send = findViewById(R.id.sendImageToR);
        send.setOnClickListener(this);
        findViewById(R.id.playImage).setOnClickListener(this);
        findViewById(R.id.pauseImage).setOnClickListener(this);
        findViewById(R.id.backToLastPage).setOnClickListener(this);
        initAnimationView(R.id.topLayout, R.id.bottomLayout);
        // Must run before initViewPager, which builds the adapter from the list that initData
        // fills.
        initData(2);
        initViewPager();
        mViewPager.setOnClickListener(this);
        // With no connected device, the send control is hidden.
        if (ControllerActivity.connectDeviceInfo == null) {
            send.setVisibility(View.GONE);
        }
    }

    @Override
    public View createView() {
        return new ImageDetailView(this);
    }

    @Override
    protected void onPageChange(int lastPosition) {
        delayToSend();
    }

    protected void onDestroy() {
        super.onDestroy();
        stopToPlay();
        if (hasSend()) {
            stopMedia();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.displayImage:
                startAnimation();
                stopToPlay();
                break;
            case R.id.backToLastPage:
                finish();
                break;
            case R.id.playImage:
                hideTitle();
                startToPlay();
                break;
            case R.id.pauseImage:
                stopToPlay();
                break;
            case R.id.sendImageToR:
                sendMedia(getFileInfo());
                break;
            default:
                break;
        }
    }

    private void startToPlay() {
        sendMessageDelayed(WHAT_PLAY, DIS_IMAGE_TIME);
    }

    private void stopToPlay() {
        removeMessage(WHAT_PLAY);
    }

    private void removeSend() {
        removeMessage(WHAT_SEND_IMAGE);
    }

    private void delayToSend() {
        removeSend();
        // Any pending send is dropped first, so fast swiping pushes only the page reached last:
        // three page changes within 200 ms lead to one send.
        sendMessageDelayed(WHAT_SEND_IMAGE, 200);
    }

    @Override
    protected void onHandleMessage(Message message) {
        super.onHandleMessage(message);
        if (message.what == WHAT_PLAY) {
            // Removing the message first keeps only one play message queued; then the next page is
            // shown and the next step is scheduled.
            stopToPlay();
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            startToPlay();
        } else if (message.what == WHAT_SEND_IMAGE) {
            removeSend();
            // onChangeMedia pushes only if something was already sent, so browsing alone does not
            // start mirroring.
            onChangeMedia(getFileInfo());
        }
    }
}
