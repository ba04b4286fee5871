/*
 * Shows overall upload progress from the shared upload service: image and video counts, uploaded
 * out of total, and a percentage on a circle. The total is read in initView and again in onStart,
 * while the uploaded count is read on each refresh, which endUpload triggers through the handler.
 * Every exit goes through Release, which clears the listener and finishes with RESULT_OK and the
 * boolean extra upload_overview_result, true only for the continue button.
 */
package com.hikvision.videoboxtools;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.videoboxtools.service.FTPUploadService;
import com.hikvision.videoboxtools.util.UploadListener;
import com.hikvision.videoboxtools.view.CirCleView;

public class UploadOverviewActivity extends Activity implements UploadListener, View.OnClickListener {

	private final String TAG = "upload_overview";

	private final int UPDATE_UPLOAD_PROGRESS = 1;
	private TextView back;
	private TextView percentTv;
	private TextView progress;
	private TextView imageCount;
	private TextView videoCount;
	private RelativeLayout detailLayout;
	private Button continueUpload;
	private CirCleView circleView;
	/**
	 * Set by Release so refresh messages still queued after exit leave the views alone.
	 */
	private boolean isExit;
	private Resources res;
	private FTPUploadService mService = null;
	/**
	 * Cached total; percentages are computed against it until the next onStart.
	 */
	private int uploadTotalCount;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_UPLOAD_PROGRESS:
				updateUploadProgress();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_overview);
		mService = ControllerActivity.getUploadService();
		mService.setUploadListener(this);
		findView();
		initView();
	}

	private void findView() {
		back = (TextView) findViewById(R.id.back_upload);
		percentTv = (TextView) findViewById(R.id.upload_progress);
		progress = (TextView) findViewById(R.id.upload_progress_txt);
		imageCount = (TextView) findViewById(R.id.image_info);
		videoCount = (TextView) findViewById(R.id.video_info);
		detailLayout = (RelativeLayout) findViewById(R.id.detail_layout);
		continueUpload = (Button) findViewById(R.id.continue_upload);
		circleView = (CirCleView) findViewById(R.id.progress);
	}

	private void initView() {
		res = getResources();
		back.setOnClickListener(this);
		detailLayout.setOnClickListener(this);
		continueUpload.setOnClickListener(this);
		uploadTotalCount = mService.getUploadCount();
		updateUploadProgress();
	}

	private void updateUploadProgress() {
		if (!isExit) {
			int imageNum = mService.getUploadImageCount();
			int videoNum = mService.getUploadVideoCount();
			String image = res.getString(R.string.imageTab);
			String video = res.getString(R.string.videoTab);
			imageCount.setText(String.format(image, imageNum));
			videoCount.setText(String.format(video, videoNum));

			int currUploadCount = mService.getUploadedCount();
			String uploadProgress = res.getString(R.string.upload_progress);
			// With 3 of 8 uploaded the text gets "3/8", and the percentage below is 3*100/8 = 37,
			// since integer division truncates.
			progress.setText(String.format(uploadProgress, new StringBuilder(String.valueOf(currUploadCount)).append("/")
					.append(uploadTotalCount).toString()));

			// 没有上传任务时进度为0
			int percents = uploadTotalCount == 0 ? 0 : currUploadCount * 100 / uploadTotalCount;
			circleView.setProgress(percents);
			percentTv.setText(new StringBuilder(String.valueOf(percents)).toString());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		uploadTotalCount = mService.getUploadCount();
		if (uploadTotalCount == 0) {
			Release(false);
		} else {
			updateUploadProgress();
			mService.setUploadListener(this);
		}
	}

	@Override
	public void onDuplication() {

	}

	@Override
	public void endUpload(int errorCode, int status, String filePath, String deviceID) {
		Log.i(TAG, "end upload in overview");
		// Only completions refresh; uploadProgress is ignored, so the percentage moves in
		// whole-file steps.
		handler.sendEmptyMessage(UPDATE_UPLOAD_PROGRESS);
	}

	@Override
	public void uploadProgress(int progress, long size, String filePath) {

	}

	@Override
	public void stopUpload() {

	}

	@Override
	public void onStartUpload() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_upload: {
			Release(false);
			break;
		}
		case R.id.detail_layout: {
			Intent it = new Intent(this, UPloadDetailActivity.class);
			startActivity(it);
			break;
		}
		case R.id.continue_upload: {
			Release(true);
			break;
		}
		}
	}

	@Override
	public void onBackPressed() {
		Release(false);
	}

	private void Release(boolean isContinue) {
		isExit = true;
		Intent data = new Intent();
		data.putExtra("upload_overview_result", isContinue);
		// Cleared before finishing so the service stops calling this activity.
		mService.setUploadListener(null);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

}
