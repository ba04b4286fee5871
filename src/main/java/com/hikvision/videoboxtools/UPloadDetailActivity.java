/*
 * Lists the upload service's queued files and keeps each row's progress circle, percentage, result
 * icon and thumbnail current. Upload and thumbnail callbacks are wrapped into messages and posted
 * to the handler, which updates the row whose tag equals the file path. Long-pressing a row opens
 * a confirm dialog; confirming removes the file from both the service and the adapter and shows
 * the empty text when nothing remains. The activity registers as the service's upload listener in
 * initView and clears it on back press.
 */
package com.hikvision.videoboxtools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hikvision.videoboxtools.adapter.UploadDetailAdapter;
import com.hikvision.videoboxtools.entity.ThumbCallback;
import com.hikvision.videoboxtools.service.FTPUploadService;
import com.hikvision.videoboxtools.util.UploadFile;
import com.hikvision.videoboxtools.util.UploadListener;
import com.hikvision.videoboxtools.view.CirCleView;

@SuppressLint("InflateParams")
public class UPloadDetailActivity extends Activity implements AdapterView.OnItemLongClickListener, View.OnClickListener,
		UploadListener, ThumbCallback {

	private final String TAG = "upload_detail";

	/**
	 * Message codes read only by this activity's handler.
	 */
	private final int UPDATE_UPLOAD_PROGRESS = 1;
	private final int UPDATE_UPLOAD_RESULT = 2;
	private final int UPDATE_THUMBNAIL = 3;
	private TextView back;
	private ListView uploadList;
	private UploadDetailAdapter adapter;
	private TextView noFile;
	/**
	 * Suffix appended to the number in each row's progress text, loaded once in initView.
	 */
	private String percentStr;
	private Dialog dialog;
	/**
	 * Set by the long press and read by the dialog's confirm button, so it refers to the row last
	 * long-pressed.
	 */
	private UploadFile deleteFile;
	private FTPUploadService service;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_UPLOAD_PROGRESS:
				updateProgress(msg.arg1, (String) msg.obj);
				break;
			case UPDATE_UPLOAD_RESULT:
				updateResult(msg.arg1, (String) msg.obj);
				break;
			case UPDATE_THUMBNAIL:
				String path = msg.getData().getString("file_path");
				updataMediaView(path, (Bitmap) msg.obj);
				break;
			}

		}

	};

	/**
	 * Rows are found by tag, so if no attached row carries this path the lookup returns null and
	 * the bitmap is dropped.
	 */
	public void updataMediaView(String filePath, Bitmap thumb) {
		View view = uploadList.findViewWithTag(filePath);
		if (view == null) {
			return;
		}
		ImageView iv = (ImageView) view.findViewById(R.id.thumb);
		iv.setImageBitmap(thumb);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_detail);
		findView();
		initView();
	}

	private void findView() {
		back = (TextView) findViewById(R.id.back_upload_overview);
		uploadList = (ListView) findViewById(R.id.upload_list);
		noFile = (TextView) findViewById(R.id.no_upload_file);
	}

	private void initView() {
		percentStr = getResources().getString(R.string.percent);
		back.setOnClickListener(this);
		uploadList.setOnItemLongClickListener(this);
		// The service comes from ControllerActivity and is also used by UploadOverviewActivity,
		// which calls setUploadListener again in its onStart when it returns to the front.
		service = ControllerActivity.getUploadService();
		service.setUploadListener(this);
		GalleryApplication app = GalleryApplication.getApplication(this);
		adapter = new UploadDetailAdapter(this, app.manager, app.cache, this);
		uploadList.setAdapter(adapter);
		adapter.setUploadList(service.getUploadList());
		adapter.notifyDataSetChanged();
		// Empty queue shows the no-file text instead of the list; the same check repeats after
		// each deletion.
		if (adapter.getCount() == 0) {
			noFile.setVisibility(View.VISIBLE);
			uploadList.setVisibility(View.GONE);
		} else {
			noFile.setVisibility(View.GONE);
			uploadList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		deleteFile = (UploadFile) adapterView.getItemAtPosition(position);
		showRemoveDialog(deleteFile);
		// Returning true consumes the press so no item click follows.
		return true;
	}

	private void showRemoveDialog(UploadFile file) {
		dialog = new Dialog(this, R.style.dialog);
		View v = LayoutInflater.from(this).inflate(R.layout.delete_upload_item, null);
		String msg = getResources().getString(R.string.confirm_uplod);
		TextView title = (TextView) v.findViewById(R.id.delete_title);
		title.setText(msg);
		v.findViewById(R.id.delete_cancel).setOnClickListener(this);
		v.findViewById(R.id.delete_confirm).setOnClickListener(this);
		dialog.setContentView(v);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_cancel:
			dialog.dismiss();
			break;
		case R.id.delete_confirm:
			dialog.dismiss();
			// Removed from the service first, then from the adapter by path, before the list is
			// redrawn.
			service.removeUploadFile(deleteFile);
			adapter.removeUploadFile(deleteFile.path);
			adapter.notifyDataSetChanged();
			if (adapter.getCount() == 0) {
				noFile.setVisibility(View.VISIBLE);
				uploadList.setVisibility(View.GONE);
			} else {
				noFile.setVisibility(View.GONE);
				uploadList.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.back_upload_overview:
			finish();
			break;
		}
	}

	@Override
	public void onDuplication() {

	}

	@Override
	public void endUpload(int errorCode, int status, String filePath, String deviceID) {
		// Status goes in arg1 and the path in obj; errorCode and deviceID are not used here.
		Message msg = new Message();
		msg.what = UPDATE_UPLOAD_RESULT;
		msg.arg1 = status;
		msg.obj = filePath;
		handler.sendMessage(msg);
	}

	@Override
	public void stopUpload() {

	}

	@Override
	public void onStartUpload() {

	}

	private void updateResult(int result, String tag) {
		Log.i(TAG, "receiver upload result " + result + " with tag " + tag);
		View v = uploadList.findViewWithTag(tag);
		if (v != null) {
			CirCleView circle = (CirCleView) v.findViewById(R.id.circle);
			TextView progress = (TextView) v.findViewById(R.id.detail_item_progress);
			ImageView success = (ImageView) v.findViewById(R.id.detail_item_uploaded);
			ImageView failed = (ImageView) v.findViewById(R.id.detail_item_failed);
			// Success fills the circle to 100 and shows the uploaded icon; any other status hides
			// the progress and shows the failed icon.
			if (result == UploadFile.UPLOAD_SUCCESS) {
				circle.setVisibility(View.VISIBLE);
				circle.setProgress(100);
				progress.setVisibility(View.GONE);
				success.setVisibility(View.VISIBLE);
				failed.setVisibility(View.GONE);
			} else {
				circle.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				success.setVisibility(View.GONE);
				failed.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void uploadProgress(int progress, long size, String filePath) {
		Message msg = new Message();
		msg.what = UPDATE_UPLOAD_PROGRESS;
		msg.arg1 = progress;
		msg.obj = filePath;
		handler.sendMessage(msg);
	}

	/**
	 * Example: percent 42 sets the circle to 42 and the text to "42" followed by percentStr, with
	 * both result icons hidden while uploading.
	 */
	private void updateProgress(int percent, String tag) {
		View v = uploadList.findViewWithTag(tag);
		if (v != null) {
			CirCleView circle = (CirCleView) v.findViewById(R.id.circle);
			TextView progress = (TextView) v.findViewById(R.id.detail_item_progress);
			ImageView success = (ImageView) v.findViewById(R.id.detail_item_uploaded);
			ImageView failed = (ImageView) v.findViewById(R.id.detail_item_failed);
			circle.setVisibility(View.VISIBLE);
			circle.setProgress(percent);
			progress.setVisibility(View.VISIBLE);
			progress.setText(new StringBuilder(String.valueOf(percent)).append(percentStr).toString());
			success.setVisibility(View.GONE);
			failed.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Stops the service calling back into this finishing activity.
		service.setUploadListener(null);
		finish();
	}

	@Override
	public void onThumbSucess(String path, Bitmap thumb, Object tag) {
		Log.i(TAG, "file thumb success, path is " + path);
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("file_path", path);
		msg.setData(data);
		msg.what = UPDATE_THUMBNAIL;
		msg.obj = thumb;
		handler.sendMessage(msg);
	}

	@Override
	public void onThumbFail(String path, int error, Object tag) {
		// Only logged; the row is left unchanged.
		Log.i(TAG, "file thumb failed, path is " + path);
	}
}
