/*
 * Fills a two-column grid of video tiles with a thumbnail, size text and, in edit mode, selection
 * state. The constructor derives the tile size once from the screen width, and only newly inflated
 * tiles receive that size. setList and setEditMode only change state, so the caller must call
 * notifyDataSetChanged before the grid reflects them. Thumbnails come from the shared
 * ThumbManager, with the file's path as the request tag.
 */
package com.hikvision.videoboxtools.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.entity.ThumbCallback;
import com.hikvision.videoboxtools.util.ThumbManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoListAdapter extends BaseAdapter {
	/**
	 * Holds copies of the caller's entries; setList refills it in place, so the reference never
	 * changes.
	 */
	private List<FileInfo> infoList = new ArrayList<FileInfo>();
	private LayoutInflater inflater;
	private ThumbManager manager;
	private ThumbCallback callback;
	private boolean isEditMode;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private Date dt;

	private int width;
	private int height;

	public VideoListAdapter(Context context, ThumbManager manager, ThumbCallback callback) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.manager = manager;
		this.callback = callback;
		this.dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
		this.timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		this.dt = new Date();
		// Two tiles per row after 4 pixels are taken off for the gaps. With integer division, a
		// 1080-pixel screen gives (1080 - 4) / 2 = 538 wide and 538 * 2 / 3 = 358 high.
		width = (context.getResources().getDisplayMetrics().widthPixels - 4) / 2;
		height = width * 2 / 3;
	}

	public int getCount() {
		return infoList.size();
	}

	public void setEditMode(boolean editMode) {
		this.isEditMode = editMode;
	}

	/**
	 * A null argument leaves the grid empty.
	 */
	public void setList(List<FileInfo> infoList) {
		this.infoList.clear();
		if (infoList != null) {
			this.infoList.addAll(infoList);
		}
	}

	/**
	 * An out-of-range position throws, since ArrayList.get does not return null.
	 */
	public Object getItem(int position) {
		return infoList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View v;
		// Only a newly inflated tile receives the computed size; a reused tile keeps the size it
		// already has.
		if (convertView == null) {
			v = inflater.inflate(R.layout.video_item, null);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, height);
			v.findViewById(R.id.video_layout).setLayoutParams(p);
		} else {
			v = convertView;
		}
		FileInfo info = infoList.get(position);
		ImageView img = (ImageView) v.findViewById(R.id.video_image);
		ImageView imgMask = (ImageView) v.findViewById(R.id.video_mask);
		ImageView selectStatus = (ImageView) v.findViewById(R.id.select_status);
		TextView size = (TextView) v.findViewById(R.id.video_size);
		TextView uploaded = (TextView) v.findViewById(R.id.uploaded);

		// The path is passed as the request tag, and in the fallback branch it is also set as the
		// image view's tag, so both carry the same key.
		Bitmap bmp = manager.getThumb(info.getPath(), info.getType(), info.getPath(), callback);
		dt.setTime(info.getLastModify());
		size.setText(info.getDisplaySize());
		if (bmp != null) {
			img.setImageBitmap(bmp);
		} else {
			img.setImageResource(R.drawable.video_default);
			img.setTag(info.getPath());
		}

		// In edit mode a selected tile shows the mask and checkbox_on. An unselected tile with
		// upload state 0 or 3 shows checkbox_off. Any other state hides the checkbox and shows the
		// uploaded label instead.
		if (isEditMode) {
			selectStatus.setVisibility(View.VISIBLE);
			if (info.isSelected()) {
				imgMask.setVisibility(View.VISIBLE);
				selectStatus.setImageResource(R.drawable.checkbox_on);
				uploaded.setVisibility(View.GONE);
			} else {
				if (info.getUploadState() == 0 || info.getUploadState() == 3) {
					imgMask.setVisibility(View.GONE);
					selectStatus.setImageResource(R.drawable.checkbox_off);
					uploaded.setVisibility(View.GONE);
				} else { //uploaded
					imgMask.setVisibility(View.GONE);
					selectStatus.setVisibility(View.GONE);
					uploaded.setVisibility(View.VISIBLE);
				}
			}

		} else {
			// Outside edit mode all three overlays are hidden, whatever the selection or upload
			// state.
			imgMask.setVisibility(View.GONE);
			selectStatus.setVisibility(View.GONE);
			uploaded.setVisibility(View.GONE);
		}

		return v;
	}
}
