/*
 * Shows a list of drawable resource ids as pager pages, building one fit-centered ImageView per
 * page when the pager asks for it. setPageIds swaps the list and calls notifyDataSetChanged so the
 * pager asks getCount again. instantiateItem adds the view to the container and returns that same
 * view as the page key, which isViewFromObject matches by identity and destroyItem removes.
 */
package com.hikvision.videoboxtools.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of one ImageView each, showing the drawables given by setPageIds.
 */
public class ImagePageAdapter extends PagerAdapter {

	private Context mContext;

	/**
	 * Starts empty, so getCount is 0 until setPageIds is called; after that it holds the caller's
	 * list itself.
	 */
	private List<Integer> mPageIds = new ArrayList<Integer>();

	public ImagePageAdapter(Context context) {
		mContext = context;
	}

	public void setPageIds(List<Integer> ids) {
		mPageIds = ids;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPageIds.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = new ImageView(mContext);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// position indexes mPageIds directly, so it must be below getCount().
		view.setImageResource(mPageIds.get(position));
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
