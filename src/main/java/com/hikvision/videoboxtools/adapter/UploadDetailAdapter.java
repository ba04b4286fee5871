/*
 * Lists UploadFile records with a thumbnail, name, formatted size and a round progress indicator
 * that switches to a done or failed icon. Image files (type 2) load through the shared Universal
 * Image Loader from their local path; other types get a thumbnail from ThumbManager and a video
 * badge. Size units and the percent sign come from string resources read once in the constructor
 * and used as format patterns. setUploadList and removeUploadFile change the data without
 * notifying the list, so the caller refreshes it.
 */
package com.hikvision.videoboxtools.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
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
import com.hikvision.videoboxtools.entity.ThumbCallback;
import com.hikvision.videoboxtools.util.ThumbManager;
import com.hikvision.videoboxtools.util.UploadFile;
import com.hikvision.videoboxtools.view.CirCleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表展示的适配器
 */
@SuppressLint("InflateParams")
public class UploadDetailAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private LruCache<String, Bitmap> cache;
	private ThumbManager manager;
	private ThumbCallback callback;
	private ImageLoader loader;
	private List<UploadFile> fileList = new ArrayList<UploadFile>();

	/**
	 * Format patterns from resources; the byte pattern is given a long and the other three a
	 * float.
	 */
	private String fileSizeB;
	private String fileSizeKB;
	private String fileSizeMB;
	private String fileSizeGB;

	private String percent;

	private int height;
	private DisplayImageOptions options;
	public UploadDetailAdapter(Context context, ThumbManager manager, LruCache<String, Bitmap> cache,
			ThumbCallback callback) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.cache = cache;
		this.manager = manager;
		this.callback = callback;
		loader = ImageLoader.getInstance();
		Resources res = context.getResources();
		fileSizeB = res.getString(R.string.file_b);
		fileSizeKB = res.getString(R.string.file_kb);
		fileSizeMB = res.getString(R.string.file_mb);
		fileSizeGB = res.getString(R.string.file_gb);
		percent = res.getString(R.string.percent);
		DisplayMetrics dm = res.getDisplayMetrics();
		// Row height is 79 dp converted to pixels, e.g. 158 px on a density 2.0 screen.
		height = (int) (79 * dm.density);
		// Power-of-two downsampling, RGB_565 and memory and disk caching keep the thumbnails
		// small.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	/**
	 * Copies the entries; a null list leaves the adapter empty.
	 */
	public void setUploadList(List<UploadFile> list) {
		fileList.clear();
		if (list != null) {
			fileList.addAll(list);
		}
	}

	/**
	 * Drops entries whose path equals filePath; a null argument does nothing. Each stored entry's
	 * path must be non-null for the equals call.
	 */
	public void removeUploadFile(String filePath) {
		if(filePath!=null) {
			for(int i=0;i<fileList.size();i++) {
				if(fileList.get(i).path.equals(filePath)) {
					fileList.remove(i);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			v = inflater.inflate(R.layout.upload_detail_item, null);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
			v.setLayoutParams(params);
		} else {
			v = convertView;
		}
		UploadFile file = fileList.get(position);
		ImageView thumb = (ImageView) v.findViewById(R.id.thumb);
		ImageView videoIcon = (ImageView) v.findViewById(R.id.video_icon);
		TextView uploadFileName = (TextView) v.findViewById(R.id.upload_file_name);
		TextView uploadFileSize = (TextView) v.findViewById(R.id.upload_file_size);
		CirCleView circle = (CirCleView) v.findViewById(R.id.circle);
		// Set on every bind, since a recycled row's circle is reused.
		circle.setCircleWidth(2);
		TextView progress = (TextView) v.findViewById(R.id.detail_item_progress);
		ImageView uploadedV = (ImageView) v.findViewById(R.id.detail_item_uploaded);
		ImageView upload_fail = (ImageView) v.findViewById(R.id.detail_item_failed);
		uploadFileName.setText(file.clientName);
		uploadFileSize.setText(convertFileSize(file.fileSize));
		if(file.fileType == 2) {
			videoIcon.setVisibility(View.GONE);
			// The placeholder goes in before the image loader fills the view, so a recycled row
			// doesn't show the last file's image meanwhile.
			thumb.setImageResource(R.drawable.default_img);
			String path = "file://"+file.path;
			loader.displayImage(path, thumb, options, listener);
			
		}else {
			videoIcon.setVisibility(View.VISIBLE);
			// The path is passed both as the location and as the third argument; a null result
			// shows the video placeholder.
			Bitmap bitmap = manager.getThumb(file.path, file.fileType, file.path, callback);
			if(bitmap==null) {
				thumb.setImageResource(R.drawable.video_default);
			}else {
				thumb.setImageBitmap(bitmap);
			}
			
		}

		// Success shows a full circle and the done icon, and failure shows only the failed icon.
		// Every other state shows the circle plus a percent label from getUploadProgress.
		if (file.uploadState == UploadFile.UPLOAD_SUCCESS) {
			circle.setProgress(100);
			circle.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			uploadedV.setVisibility(View.VISIBLE);
			upload_fail.setVisibility(View.GONE);
		} else if (file.uploadState == UploadFile.UPLOAD_FAILED) {
			circle.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			uploadedV.setVisibility(View.GONE);
			upload_fail.setVisibility(View.VISIBLE);
		} else {
			int uploadProgress = getUploadProgress(file);
			circle.setProgress(uploadProgress);
			circle.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			progress.setText(uploadProgress + percent);
			uploadedV.setVisibility(View.GONE);
			upload_fail.setVisibility(View.GONE);
		}
		// Rows are tagged with the file path, the same key removeUploadFile matches on.
		v.setTag(file.path);
		return v;
	}

	/**
	 * Integer percent of bytes sent, truncated, e.g. 512 of 2048 gives 25; a zero or negative size
	 * gives 0 instead of dividing by zero.
	 */
	private int getUploadProgress(UploadFile file) {
		// 空文件没有可计算的进度
		if (file.fileSize <= 0) {
			return 0;
		}
		return (int) (file.uploadSize * 100 / file.fileSize);
	}

	/**
	 * Picks the largest binary unit the size reaches. MB and KB values above 100 use the resource
	 * pattern and smaller ones a literal one-decimal pattern. For example, 1,572,864 bytes is 1.5
	 * MB and gives "1.5 MB", while 307,200 bytes is 300 KB and goes through the KB pattern.
	 */
	public String convertFileSize(long size) {
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;
		String unit;
		// GB sizes always use the resource pattern, whatever their value.
		if (size >= gb) {
			unit = String.format(fileSizeGB, (float) size / gb);
		} else if (size >= mb) {
			float f = (float) size / mb;
			if (f > 100) {
				unit = String.format(fileSizeMB, f);
			} else {
				unit = String.format("%.1f MB", f);
			}
		} else if (size >= kb) {
			float f = (float) size / kb;
			if (f > 100) {
				unit = String.format(fileSizeKB,f);
			} else {
				unit = String.format("%.1f KB", f);
			}
		} else {
			unit = String.format(fileSizeB, size);
		}
		return unit;
	}
	/**
	 * Only a completed load acts, by setting the bitmap; on failure or cancel the placeholder set
	 * in getView stays.
	 */
	private ImageLoadingListener listener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String uri, View view) {
			
		}
		@Override
		public void onLoadingFailed(String uri, View view, FailReason failReason) {
			
		}
		@Override
		public void onLoadingComplete(String uri, View view, Bitmap bmp) {
			((ImageView)view).setImageBitmap(bmp);
		}
		@Override
		public void onLoadingCancelled(String uri, View view) {
			
		}
	};
}
