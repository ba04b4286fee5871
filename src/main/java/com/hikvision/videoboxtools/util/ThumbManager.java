/*
 * Builds thumbnails on a single background thread and caches them by path through soft references.
 * getThumb returns a cached bitmap; otherwise, for type 3 (video via ThumbnailUtils) or type 2
 * (ImageUtil.getBitmapFromFile), it queues a ThumbEntity with this manager as the first callback
 * and the caller's as the second, then returns null. The worker takes tasks from sourcePaths in
 * FIFO order under that list's monitor, builds each bitmap outside the lock and reports to
 * mcallback1, then to mcallback2. onThumbSucess here stores the result, so a later getThumb finds
 * it in the cache.
 */
package com.hikvision.videoboxtools.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;

import com.hikvision.base.util.ImageUtil;
import com.hikvision.videoboxtools.entity.ThumbCallback;
import com.hikvision.videoboxtools.entity.ThumbEntity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThumbManager implements ThumbCallback{
	
	/**
	 * Read and cleared only by the worker, so the one-second delay happens once, before the first
	 * task.
	 */
	private boolean isFirstTime = true;
	
	// 要加载缩略图的源地址数组
	private ArrayList<ThumbEntity> sourcePaths = new ArrayList<ThumbEntity>();
	// 路径到缩略图软引用的缓存; the worker writes it while the UI thread reads and clears it
	private Map<String, SoftReference<Bitmap>> bitmapMap = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private boolean isFirstThumdWake = true;
	private ThumbThread thumbThread;
	/**
	 * ThumbManager Constructor.<br/>
	 */
	public ThumbManager(){
		// The worker starts at construction and runs until clear stops it.
		thumbThread = new ThumbThread();
		thumbThread.start();
	}
	
	public void addThumbTask(ThumbEntity ent){
		// The add and the notify happen under the lock the worker checks before it waits, so a
		// wakeup can't slip in between its size check and its wait.
		synchronized (sourcePaths) {
			sourcePaths.add(ent);
			wakeThumbWork();
		}
	}
	
	public Bitmap getThumb(String path,int type,Object tag,ThumbCallback mcallback2) {
		// Soft references may be cleared under memory pressure. The path is then queued again, and
		// a path asked for twice before it finishes is queued twice.
		SoftReference<Bitmap> bmpRef = bitmapMap.get(path);
		if (bmpRef != null && bmpRef.get() != null) {
			return bmpRef.get();
		} else {
			if(isFirstThumdWake){
				isFirstThumdWake = false;
			}
			// Any other type is never queued and just gets null.
			if(type==2||type==3){
				addThumbTask(new ThumbEntity(path,type, tag,this,mcallback2));
			}
			
			return null;
		}
	}
	
	public void clearBitmap(){
		if (bitmapMap != null) {
			bitmapMap.clear();
		}
	}
	
	public void wakeThumbWork(){
		synchronized (sourcePaths) {
			// notify wakes at most one waiting thread. Only one worker waits on this list.
			sourcePaths.notify();
		}
	}
	
	public void clearThumbTask(){
		synchronized (sourcePaths) {
			sourcePaths.clear();
		}
	}
	
	@Override
	public void onThumbSucess(String path, Bitmap thumb,Object tag) {
		if (bitmapMap != null) {
			// put replaces any earlier entry for the path. The same bitmap object is also handed
			// to mcallback2.
			bitmapMap.put(path, new SoftReference<Bitmap>(thumb));
		}
	}

	@Override
	public void onThumbFail(String path, int error,Object tag) {
		
	}

	public void clear(){
		clearBitmap();
		clearThumbTask();
		// The wake ends a worker waiting on the empty queue; the flag is read again before each
		// wait, so a worker about to wait ends too.
		thumbThread.setDie();
		wakeThumbWork();
	}
	
	
	
	class ThumbThread extends Thread {
		private volatile boolean isDie = false;
		private ThumbEntity ent;
		public void setDie(){
			isDie = true;
		}
		public ThumbThread() {
		}
		
		public void run() {
			while (!isDie) {
				synchronized (sourcePaths) {
					if (sourcePaths.size() == 0 && !isDie) {
						try {
							// An interrupt is swallowed. A wakeup with nothing queued is caught by
							// the size check below, which restarts the loop.
							sourcePaths.wait();
						} catch (InterruptedException e) {
							
						}
					}
					if (sourcePaths.size() == 0) {
						continue;
					}
					// get from xx list,to set thumbnail
					ent = sourcePaths.get(0);
					
					// Removing from index 0 makes the queue first in, first out.
					sourcePaths.remove(0);
				}
				// 第一次生成缩略图前延迟1000ms
				try {
					if (isFirstTime) {
						Thread.sleep(1000);
						isFirstTime=false;
					}
				} catch (InterruptedException e) {
						
				}
				// The 180x100 extraction uses OPTIONS_RECYCLE_INPUT, which recycles vediothumb
				// once a different bitmap is made from it.
				if(ent.type==3){
				    Bitmap vediothumb = ThumbnailUtils.createVideoThumbnail(ent.path,
							Thumbnails.MICRO_KIND);
							// 获取缩略图成功
					if (vediothumb != null) {
							Bitmap iconBitmap = ThumbnailUtils
									.extractThumbnail(vediothumb, 180, 100,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							// mcallback2 is reached only when mcallback1 is set. Tasks from
							// getThumb always set mcallback1 to this manager.
							if (ent.mcallback1 != null) {
								ent.mcallback1.onThumbSucess(ent.path, iconBitmap,ent.tag);
								if (ent.mcallback2 != null) {
									ent.mcallback2.onThumbSucess(ent.path, iconBitmap,ent.tag);
								}
							}
					} else {
						if (ent.mcallback1 != null) {
							// Every failure reports error code 1.
							ent.mcallback1.onThumbFail(ent.path,
									1, ent.tag);
							if (ent.mcallback2 != null) {
								ent.mcallback2.onThumbFail(ent.path,
										1, ent.tag);
							}
						}
					}
				}
				if(ent.type==2){
					Bitmap imgthumb = ImageUtil.getBitmapFromFile(ent.path, true);
					if (imgthumb != null) {
							if (ent.mcallback1 != null) {
								ent.mcallback1.onThumbSucess(ent.path, imgthumb,ent.tag);
								if (ent.mcallback2 != null) {
									ent.mcallback2.onThumbSucess(ent.path, imgthumb,ent.tag);
								}
							}
					} else {
						if (ent.mcallback1 != null) {
							ent.mcallback1.onThumbFail(ent.path,
									1, ent.tag);
							if (ent.mcallback2 != null) {
								ent.mcallback2.onThumbFail(ent.path,
										1, ent.tag);
							}
						}
					}
				}
			}
		}
	}
	public interface onThumblisenter{
		public void onGetThumbSucess(ThumbEntity ent);
		public void onGetThumbFail(ThumbEntity ent);
	}
}
