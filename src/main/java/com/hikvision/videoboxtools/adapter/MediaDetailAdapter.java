/*
 * Feeds a ViewPager from a list of FileInfo and reuses page views. destroyItem returns a removed
 * view to a pool, and instantiateItem takes one from it before asking the IAdapterCreater for a
 * new view. The page count is fixed far above the list size and each position wraps onto the list,
 * so paging keeps cycling through the same files. The list is held by reference, not copied, and
 * must not be null.
 */
package com.hikvision.videoboxtools.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.view.IPagerView;

import java.util.ArrayList;
import java.util.List;

public class MediaDetailAdapter extends PagerAdapter {

	private List<FileInfo> mFileInfo = null;
	private List<View> mCacheView = new ArrayList<View>();
	private IAdapterCreater mViewCreater;
	
	public MediaDetailAdapter(IAdapterCreater act, List<FileInfo> list){
		mViewCreater = act;
		mFileInfo = list;
	}

	@Override
	public int getCount() {
		// A very large count lets the pager scroll as if endless; getView wraps positions back
		// onto the list. An empty list has no pages, as there is nothing to wrap onto.
		return mFileInfo.isEmpty() ? 0 : 9999999;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Recycled views must implement IPagerView; onDestory is called on each as it goes into the
	 * pool.
	 */
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		synchronized(mCacheView){
			mCacheView.add((View) object);
			((IPagerView)object).onDestory();
		}
	}

	public Object instantiateItem(ViewGroup container, int position) {
		View view = getView(position);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		container.addView(view,lp);
		return view;
	}

	private View getView(int position){
		View view = null;
		// The pool is locked so each pooled view is handed to only one caller.
		synchronized(mCacheView){
			if(!mCacheView.isEmpty()){
				view = mCacheView.get(0);
				mCacheView.remove(0);
			}
		}
		
		if(view == null){
			view = mViewCreater.createView();
		}
		// Wraps the pager position onto the list, e.g. with 5 files position 12 maps to 12 % 5 =
		// 2; the unwrapped position still goes to the view.
		int sign = position;
		int size = mFileInfo.size();
		if(position >=size){
			sign = position % mFileInfo.size();
		}
		
		((IPagerView)view).setFileInfo(mFileInfo.get(sign),position);

		return view;
	}
	
}
