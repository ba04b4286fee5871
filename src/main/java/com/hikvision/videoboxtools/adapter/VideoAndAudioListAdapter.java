/*
 * Shows a list of files as rows, each with a name, size, date, thumbnail and one status mark. The
 * adapter keeps its own copy of the files, and its monitor guards that copy in setFileList,
 * getCount, getItem and getView. getView inflates or reuses a row, sets the row's height from its
 * width, tags the row with its FileInfo and passes both to updateView. updateView locks on that
 * FileInfo, so it can also be called on its own to redraw one row from another thread's data.
 * Thumbnails for type 3 come from the shared ThumbManager, which is given the FileInfo as tag and
 * the callback passed to the constructor.
 */
package com.hikvision.videoboxtools.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.entity.ThumbCallback;
import com.hikvision.videoboxtools.util.ThumbManager;
import com.hikvision.videoboxtools.util.UploadFile;

import java.util.ArrayList;

public class VideoAndAudioListAdapter extends BaseAdapter {
	/**
	 * The adapter owns this list: setFileList copies entries into it, but getList hands out this
	 * same list and not a copy.
	 */
	private ArrayList<FileInfo> list = new ArrayList<FileInfo>();
	private LayoutInflater inflater;
	private ThumbManager thumdStore;
	private ThumbCallback call;

	public VideoAndAudioListAdapter(Context context, ThumbManager store, ThumbCallback call) {
		list = new ArrayList<FileInfo>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.thumdStore = store;
		this.call = call;
	}

	/**
	 * Copies the given entries, so later changes to the caller's list do not show here; a null
	 * argument leaves the list empty. It does not call notifyDataSetChanged, so the caller must do
	 * that before the view redraws.
	 */
	public synchronized void setFileList(ArrayList<FileInfo> fileList) {
		list.clear();
		if (fileList != null) {
			list.addAll(fileList);
		} else {
			list.clear();
		}
	}

	public ArrayList<FileInfo> getList() {
		return this.list;
	}

	@Override
	public synchronized int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		// position + 1 <= count is the same as position < count; with 3 files, position 2 returns
		// the third file and position 3 returns null.
		return (list != null && position + 1 <= this.getCount()) ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		// A reused convertView is cast straight to RelativeLayout, so only rows built from
		// file_list_item may be passed back in.
		RelativeLayout v = convertView == null ? (RelativeLayout) inflater.inflate(R.layout.file_list_item, null) : (RelativeLayout) convertView;
		// A row inflated with a null parent has no layout params, so it is resized only once it
		// has been laid out and reused; a width of 400 gives a height of 300.
		if (v.getLayoutParams() != null && v.getLayoutParams().width > 0) {
			v.getLayoutParams().height = v.getLayoutParams().width * 3 / 4; // measure height after width is inited...;
		}

		// An out-of-range position returns the row unfilled and untagged.
		if (list != null && position < list.size()) {
			FileInfo info = list.get(position);
			v.setTag(info);
			this.updateView(info, v);
		}
		return v;
	}

	/**
	 * Fills the given item view with the data of the given file; does nothing if either is null.
	 */
	public void updateView(FileInfo info, View v) {
		if (info == null || v == null) {
			return;
		}
		// Holding the file's own lock keeps its fields from changing partway through filling the
		// row, for any thread that locks the same FileInfo.
		synchronized (info) {
			ImageView selectTag = (ImageView) v.findViewById(R.id.selectTag);
			TextView name = (TextView) v.findViewById(R.id.name);
			TextView size = (TextView) v.findViewById(R.id.fileSize);
			TextView date = (TextView) v.findViewById(R.id.fileDate);
			name.setText(info.getName());
			size.setText(info.getDisplaySize());
			date.setText(info.getDisplayDate());
			// An upload record takes precedence over selection: all three marks are hidden first,
			// then at most one is shown for the current upload state.
			if (info.uploadFile != null) {
				selectTag.setVisibility(View.INVISIBLE);
				v.findViewById(R.id.wait_tag).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.uploading_bar).setVisibility(View.INVISIBLE);
				// Uploading, preparing and waiting-to-cancel all show the progress bar at
				// getUploadPercent.
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_UPLOADING || info.uploadFile.uploadState == UploadFile.UPLOAD_UPLOAD_PREPARE || info.uploadFile.uploadState == UploadFile.UPLOAD_WAIT_CANCEL) {
					v.findViewById(R.id.uploading_bar).setVisibility(View.VISIBLE);
					((ProgressBar) v.findViewById(R.id.uploading_bar)).setProgress(info.uploadFile.getUploadPercent());
				}
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_WAITTING_UPLOAD) {
					v.findViewById(R.id.wait_tag).setVisibility(View.VISIBLE);
				}
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_SUCCESS) {
					selectTag.setVisibility(View.VISIBLE);
					selectTag.setImageResource(R.drawable.icn_upload);
				}
				// Failed and cancelled uploads leave every mark hidden.
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_FAILED|| info.uploadFile.uploadState == UploadFile.UPLOAD_CANCEL) {
					selectTag.setVisibility(View.INVISIBLE);
				}
			} else {
				v.findViewById(R.id.uploading_bar).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.wait_tag).setVisibility(View.INVISIBLE);
				// Without an upload record, the select tag shows only the selection tick.
				if (info.isSelected()) {
					selectTag.setVisibility(View.VISIBLE);
					selectTag.setImageResource(R.drawable.icn_select);
				} else {
					selectTag.setVisibility(View.INVISIBLE);
				}
			}
			// Type 1 always gets the music icon, type 3 asks ThumbManager for a bitmap and any
			// other type gets the default image.
			if (info.getType() == 1) {
				((ImageView) v.findViewById(R.id.image)).setImageResource(R.drawable.music);
			} else {
				if (info.getType() == 3) {
					Bitmap image = thumdStore.getThumb(info.getPath(), info.getType(), info, call);
					// A null bitmap from getThumb shows the default image in its place.
					if (image != null) {
						((ImageView) v.findViewById(R.id.image)).setImageBitmap(image);
					} else //get default img;
					{
						((ImageView) v.findViewById(R.id.image)).setImageResource(R.drawable.default_img);
					}

				} else {
					((ImageView) v.findViewById(R.id.image)).setImageResource(R.drawable.default_img);
				}
			}

		}
	}

}
