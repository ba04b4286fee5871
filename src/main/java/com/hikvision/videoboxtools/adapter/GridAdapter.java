/*
 * Backs a grid of media files; each cell shows an image, a progress bar and tag icons. With an
 * upload record, the cell shows that upload's state; without one, it shows whether the file is
 * selected. The image depends on the file type: 1 gives a music icon, 2 or 3 a thumbnail from
 * ThumbManager, and anything else a default image. The list methods and getView synchronize on the
 * adapter, and updateView locks each FileInfo while reading it.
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

import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.entity.ThumbCallback;
import com.hikvision.videoboxtools.util.ThumbManager;
import com.hikvision.videoboxtools.util.UploadFile;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {
	
	private ArrayList<FileInfo> list;
	private LayoutInflater inflater;
	private ThumbManager thumdStore;
	private ThumbCallback call;

	public GridAdapter(Context context, ThumbManager thumdStore,
			ThumbCallback call) {
		list = new ArrayList<FileInfo>();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.thumdStore = thumdStore;
		this.call = call;
	}

	/**
	 * The caller's entries are copied, and null leaves the grid empty.
	 */
	public synchronized void setFileList(ArrayList<FileInfo> list) {
		this.list.clear();
		if (list != null) {
			this.list.addAll(list);
		} else {
			this.list.clear();
		}
	}

	/**
	 * Returns the internal list itself, so changes made by the caller alter what the grid shows.
	 */
	public ArrayList<FileInfo> getList() {
		return list;
	}

	@Override
	public synchronized int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		// Out of range returns null; for example, with 5 items, position 5 gives 6 > 5.
		return (list == null || position + 1 > getCount()) ? null : list
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = inflater.inflate(R.layout.grid_item, null);
		}
		// set the height to 3/4 of the width
		if (v.getLayoutParams() != null
				&& v.getLayoutParams().width > 0) {
			v.getLayoutParams().height = v
					.getLayoutParams().width * 3 / 4;
		}
		if (list != null && position < list.size()) {
			FileInfo info = list.get(position);
			// The tag lets callers find which FileInfo a cell is showing.
			v.setTag(info);
			updateView(info, v);
		}
		return v;
	}

	public void updateView(FileInfo info, View v) {
		if (info == null || v == null) {
			return;
		}
		// Writers that lock the same FileInfo cannot change uploadFile while its state is read.
		synchronized (info) {
			if (info.uploadFile != null) {
				// All upload markers are hidden first and then re-shown by state, which also
				// resets recycled cells.
				v.findViewById(R.id.tag).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.wait_tag).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.uploading_bar).setVisibility(
						View.INVISIBLE);
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_UPLOADING
						|| info.uploadFile.uploadState == UploadFile.UPLOAD_UPLOAD_PREPARE
						|| info.uploadFile.uploadState == UploadFile.UPLOAD_WAIT_CANCEL) {
					v.findViewById(R.id.uploading_bar).setVisibility(
							View.VISIBLE);
					((ProgressBar) v.findViewById(R.id.uploading_bar))
							.setProgress(info.uploadFile.getUploadPercent());
				}
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_WAITTING_UPLOAD) {
					v.findViewById(R.id.wait_tag).setVisibility(View.VISIBLE);
				}
				if (info.uploadFile.uploadState == UploadFile.UPLOAD_SUCCESS) {
					v.findViewById(R.id.tag).setVisibility(View.VISIBLE);
					((ImageView) v.findViewById(R.id.tag))
							.setImageResource(R.drawable.icn_upload);
				} 
				if(info.uploadFile.uploadState == UploadFile.UPLOAD_FAILED
						|| info.uploadFile.uploadState == UploadFile.UPLOAD_CANCEL){
					v.findViewById(R.id.tag).setVisibility(View.INVISIBLE);
				}
			} else {
				v.findViewById(R.id.uploading_bar).setVisibility(
						View.INVISIBLE);
				v.findViewById(R.id.wait_tag).setVisibility(View.INVISIBLE);
				if (info.isSelected()) {
					v.findViewById(R.id.tag).setVisibility(View.VISIBLE);
					((ImageView) v.findViewById(R.id.tag))
							.setImageResource(R.drawable.icn_select);
				} else {
					v.findViewById(R.id.tag).setVisibility(View.INVISIBLE);
				}
			}
			if (info.getType() == 1) {
				((ImageView) v.findViewById(R.id.image))
						.setImageResource(R.drawable.music);
			} else if (info.getType() == 2
					|| info.getType() == 3) {
				// The callback is passed with the request; when no bitmap comes back, the default
				// image is shown meanwhile.
				Bitmap image = thumdStore.getThumb(info.getPath(), info.getType(),
						info, call);
				if (image != null) {
					((ImageView) v.findViewById(R.id.image))
							.setImageBitmap(image);
				} else {
					((ImageView) v.findViewById(R.id.image))
							.setImageResource(R.drawable.default_img);
				}
			} else {
				((ImageView) v.findViewById(R.id.image))
						.setImageResource(R.drawable.default_img);
			}
		}
	}

}
