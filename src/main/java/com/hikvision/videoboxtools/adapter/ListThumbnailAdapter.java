/*
 * Binds a list of FileInfo rows showing name, size, date, a thumbnail and an upload button whose
 * label and enabled state follow the file's upload progress. setFileList replaces the data under
 * the adapter's lock, and getView, getCount and getItem take the same lock. getView tags each row
 * with its FileInfo and hands both to updateView, which is public so a single visible row can be
 * redrawn when its upload or thumbnail changes. Button taps go through the adapter to the listener
 * set with setListener, with the FileInfo as the button's tag.
 */
package com.hikvision.videoboxtools.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hikvision.base.util.BaseCommonUtils;
import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.entity.ThumbCallback;
import com.hikvision.videoboxtools.util.ThumbManager;
import com.hikvision.videoboxtools.util.UploadFile;

import java.util.ArrayList;
import java.util.Date;

/**
 * 列表缩率图适配器， 负责给列表提供基本数据和绑定相关数据
 * 
 */
public class ListThumbnailAdapter extends BaseAdapter implements android.view.View.OnClickListener {

	// 需要绑定的文件信息数据
	private ArrayList<FileInfo> list = new ArrayList<FileInfo>();
	//缩率图存取管理
	private ThumbManager thumdStore;
	//缩率图加载回调
	private ThumbCallback call;
	//列表的布局创建
	private LayoutInflater inflater;
	//点击响应事件
	private android.view.View.OnClickListener listener = null;
	
	public ListThumbnailAdapter(Context context, ThumbManager thumdStore, ThumbCallback call) {
		super();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.thumdStore = thumdStore;
		this.call = call;
	}

	/**
	 * Copies the entries so the caller's list stays independent; a null list leaves the adapter
	 * empty.
	 */
	public synchronized void setFileList(ArrayList<FileInfo> list) {
		this.list.clear();
		if (list != null) {
			this.list.addAll(list);
		}else {
			this.list.clear();
		}
	}

	public void setListener(android.view.View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		// Returns null rather than throwing for a position at or past the end, e.g. position 5
		// with 5 items, since 5 + 1 > 5.
		return list == null || position + 1 > getCount() ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		if (convertView != null)
			v = convertView;
		else
			v = inflater.inflate(R.layout.list_item, null);
		// A position outside the current list leaves the row unbound, so it keeps whatever it
		// showed before.
		if (list != null && position < list.size()) {
			FileInfo info = list.get(position);
			// The FileInfo tag lets callers find the row that shows a given file and pass both to
			// updateView.
			v.setTag(info);
			updateView(info, v);
		}
		return v;
	}

	public void updateView(FileInfo info, View v) {
		// Either argument null makes this a no-op.
		if (info == null || v == null) {
			return;
		}
		// Holds the FileInfo's monitor for the whole redraw, so code that updates the same object
		// under that lock can't change its upload fields midway.
		synchronized (info) {
			ImageView image = (ImageView) v.findViewById(R.id.image);
			Button button = (Button) v.findViewById(R.id.button);
			// The adapter itself is the button's listener and reads the forwarded listener only at
			// tap time, so a listener set later still applies to rows already bound.
			button.setOnClickListener(this);
			button.setTag(info);
			ProgressBar bar = (ProgressBar) v.findViewById(R.id.list_uploading);
			View wait = v.findViewById(R.id.list_upload_wait);
			TextView name = (TextView) v.findViewById(R.id.name);
			TextView fileSize = (TextView) v.findViewById(R.id.fileSize);
			TextView fileDate = (TextView) v.findViewById(R.id.fileDate);
			name.setText(info.getName());
			fileSize.setText(info.getDisplaySize());
			fileDate.setText(info.getDisplayDate());

			// Reset first because a recycled row may have been left with the date hidden and
			// another file's upload state.
			fileDate.setVisibility(View.VISIBLE);
			button.setEnabled(true);
			button.setText(R.string.upload);
			bar.setVisibility(View.INVISIBLE);
			wait.setVisibility(View.INVISIBLE);
			if (info.uploadFile != null) {
				// A running or preparing upload shows the progress bar and a size pair such as
				// "1.2MB/5.0MB", the uploaded amount over the total.
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_UPLOADING
						|| info.uploadFile.uploadState == UploadFile.UPLOAD_UPLOAD_PREPARE) {
					button.setEnabled(true);
					button.setText(R.string.cancel);
					bar.setVisibility(View.VISIBLE);
					wait.setVisibility(View.INVISIBLE);
					bar.setProgress(info.uploadFile.getUploadPercent());
					fileDate.setVisibility(View.INVISIBLE);
					fileSize.setText(BaseCommonUtils.sizeToStringOneLeft(info.uploadFile.uploadSize) + "/"
							+ info.getDisplaySize());

				}
				// A preparing upload also matches this check, so it ends with the waiting
				// indicator and "0KB/total" instead of the progress bar.
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_WAITTING_UPLOAD
						|| info.uploadFile.uploadState == UploadFile.UPLOAD_UPLOAD_PREPARE) {
					button.setEnabled(true);
					button.setText(R.string.cancel);
					bar.setVisibility(View.INVISIBLE);
					wait.setVisibility(View.VISIBLE);
					fileDate.setVisibility(View.INVISIBLE);
					fileSize.setText("0KB" + "/" + info.getDisplaySize());
				}
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_SUCCESS) {
					button.setEnabled(false);
					button.setText(R.string.finished);
					bar.setVisibility(View.INVISIBLE);
					wait.setVisibility(View.INVISIBLE);
					// Once finished, the date line shows when the upload ended rather than the
					// file's own date.
					fileDate.setText(BaseCommonUtils.formatDate(new Date(info.uploadFile.uploadEndTime),
							"yyyy/MM/dd HH:mm"));
				}
				// The failed, wait-cancel and canceled states each disable the button and show a
				// status label in place of the upload action.
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_FAILED) {
					button.setEnabled(false);
					button.setText(R.string.upload_fail);
					bar.setVisibility(View.INVISIBLE);
					wait.setVisibility(View.INVISIBLE);
				}
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_WAIT_CANCEL) {
					button.setEnabled(false);
					button.setText(R.string.wait_cancel);
					bar.setVisibility(View.INVISIBLE);
					wait.setVisibility(View.INVISIBLE);
				}
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_CANCEL) {
					button.setEnabled(false);
					button.setText(R.string.canceled);
					bar.setVisibility(View.INVISIBLE);
					wait.setVisibility(View.INVISIBLE);
				}
			} else {
				// 没有上传记录时，日期保持文件本身的显示日期
				if (info.getUploadState() == UploadFile.UPLOAD_SUCCESS) {
					// Without an upload record, the stored upload state still marks finished,
					// failed or canceled files; any other state keeps the reset upload button.
					button.setEnabled(false);
					button.setText(R.string.finished);
					bar.setVisibility(View.INVISIBLE);
					wait.setVisibility(View.INVISIBLE);
				}
				if (info.getUploadState() == UploadFile.UPLOAD_FAILED) {
					button.setEnabled(false);
					button.setText(R.string.upload_fail);
					bar.setVisibility(View.INVISIBLE);
					wait.setVisibility(View.INVISIBLE);
				}
				if (info.getUploadState() == UploadFile.UPLOAD_CANCEL) {
					button.setEnabled(false);
					button.setText(R.string.canceled);
					bar.setVisibility(View.INVISIBLE);
					wait.setVisibility(View.INVISIBLE);
				}
			}

			// Type 1 gets a fixed music icon, types 2 and 3 ask ThumbManager for a thumbnail, and
			// any other type shows the default image.
			if (info.getType() == 1) {
				((ImageView) v.findViewById(R.id.image)).setImageResource(R.drawable.music);
			} else if (info.getType() == 2 || info.getType() == 3) {
				Bitmap bitmap = thumdStore.getThumb(info.getPath(), info.getType(), info, call);
				// A null thumbnail shows the default image, so the row is never left with a
				// recycled row's picture.
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
				} else {
					image.setImageResource(R.drawable.default_img);
				}
			} else {
				image.setImageResource(R.drawable.default_img);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// With no listener set, taps are ignored.
		if (listener != null) {
			listener.onClick(v);
		}
	}

}
