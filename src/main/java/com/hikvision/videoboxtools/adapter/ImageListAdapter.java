/*
 * Backs a grid of square image thumbnails from a list of FileInfo entries, loading each picture
 * from local storage through the shared Universal Image Loader instance. setList replaces the data
 * and setEditMode switches the overlay logic; the caller must refresh the view before either
 * shows. In edit mode, a selected item shows a mask and a ticked checkbox, and an item in upload
 * state 0 or 3 shows an empty checkbox. Any other item in edit mode shows the "uploaded" label
 * instead. Every cell is tagged with its position and shares the click listener passed in.
 */
package com.hikvision.videoboxtools.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.entity.FileInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams") 
public class ImageListAdapter extends BaseAdapter {
	private final static String FILE_TYPE = "file://";
	private LayoutInflater inflater;
	private boolean isEditMode;
	private List<FileInfo> infoList = new ArrayList<FileInfo>();
	/**
	 * Supplied by the caller; within this class only clearCache touches it.
	 */
	private LruCache<String, Bitmap> cache;
	private int width;
	private View.OnClickListener clickListener;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	public ImageListAdapter(Context context,LruCache<String, Bitmap> cache,View.OnClickListener listener) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.cache = cache;
		clickListener = listener;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Cell side in pixels is a quarter of the screen width after taking off 8 px, so a 1080 px
		// wide screen gives (1080 - 8) / 4 = 268.
		width = (dm.widthPixels - 8) / 4;
		/* 加载图片到缓存 */
		mImageLoader = ImageLoader.getInstance();
		// Decodes at a power-of-two sample size in RGB_565 and keeps results in memory and on
		// disk, trading colour depth for smaller bitmaps.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	/**
	 * Copies the entries so later changes to the caller's list don't reach the adapter; a null
	 * list leaves it empty.
	 */
	public void setList(List<FileInfo> list) {
		infoList.clear();
		if (list != null) {
			infoList.addAll(list);
		}
	}

	public void setEditMode(boolean editMode) {
		this.isEditMode = editMode;
	}

	@Override
	public int getCount() {
		return infoList.size();
	}

	@Override
	public Object getItem(int position) {
		return infoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clearCache() {
		if (cache != null) {
			cache.evictAll();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			// Only freshly inflated cells get the square size here; recycled cells keep the size
			// they were given then.
			v = inflater.inflate(R.layout.image_item, null);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, width);
			v.setLayoutParams(params);
		} else {
			v = convertView;
		}
		FileInfo info = infoList.get(position);
		ImageView img = (ImageView) v.findViewById(R.id.image);
		ImageView imgMask = (ImageView) v.findViewById(R.id.image_mask);
		ImageView selectStatus = (ImageView) v.findViewById(R.id.select_status);
		TextView uploaded = (TextView) v.findViewById(R.id.uploaded);
		// Every branch sets all three overlays, because a recycled cell may still show another
		// item's selection or upload state.
		if (isEditMode) {
			selectStatus.setVisibility(View.VISIBLE);
			if (info.isSelected()) {
				imgMask.setVisibility(View.VISIBLE);
				selectStatus.setBackgroundResource(R.drawable.checkbox_on);
				uploaded.setVisibility(View.GONE);
			} else if (info.getUploadState() == 0 || info.getUploadState() == 3) {
				imgMask.setVisibility(View.GONE);
				selectStatus.setBackgroundResource(R.drawable.checkbox_off);
				uploaded.setVisibility(View.GONE);
			} else {
				imgMask.setVisibility(View.GONE);
				selectStatus.setVisibility(View.GONE);
				uploaded.setVisibility(View.VISIBLE);
			}
		} else {
			imgMask.setVisibility(View.GONE);
			selectStatus.setVisibility(View.GONE);
			uploaded.setVisibility(View.GONE);
		}
		String path = FILE_TYPE+info.getPath();
		mImageLoader.displayImage(path, img, options, listener);
		// The position tag lets the shared click listener tell which item was tapped.
		v.setTag(position);
		v.setOnClickListener(clickListener);
		return v;
	}
	private ImageLoadingListener listener = new ImageLoadingListener() {
			// Shows the placeholder as soon as a load begins, so a recycled cell doesn't keep its
			// previous picture while the new one loads.
			@Override
			public void onLoadingStarted(String uri, View view) {
				((ImageView)view).setImageResource(R.drawable.default_img);
			}
			@Override
			public void onLoadingFailed(String uri, View view, FailReason failReason) {
				
			}
			// Sets the decoded bitmap on the view the loader was given; a failed or cancelled load
			// leaves the placeholder.
			@Override
			public void onLoadingComplete(String uri,View view, Bitmap bmp) {
				((ImageView)view).setImageBitmap(bmp);
			}
			@Override
			public void onLoadingCancelled(String uri, View view) {
				
			}
		};
}
