/*
 * Base for fragments hosted by a BaseActivity. When attached, it keeps the activity and, if the
 * activity implements it, its OnActivityActListener. Its own onCreateView overload inflates a
 * given layout and then calls findView before initView, so subclasses can look views up before
 * setting them up. The default answers to activity actions do nothing and return null or false.
 */
package com.hikvision.videoboxtools.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hikvision.videoboxtools.BaseActivity;

public abstract class BaseFragment extends Fragment implements BaseActivity.OnFragmentActListener {
	protected BaseActivity act;
	protected BaseActivity.OnActivityActListener actListener;

	@Override
	public void onAttach(Activity activity) {
		// Any activity that is not a BaseActivity throws ClassCastException here, before the
		// guarded cast below runs.
		onAttach((BaseActivity) activity);
	}

	public void onAttach(BaseActivity activity) {
		super.onAttach(activity);

		try {
			// If the activity does not implement the listener, the exception is only printed and
			// actListener keeps its earlier value, which is null unless setActListener was called;
			// callers check for null.
			actListener = (BaseActivity.OnActivityActListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		
		act = activity;
	}

	public abstract void findView(View v);

	public abstract void initView(View v);

	public abstract void release();

	/**
	 * This is an overload, not the framework's three-argument onCreateView, so a subclass must
	 * call it from its own onCreateView with its layout id.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resId) {
		View v = inflater.inflate(resId, container, false);
		findView(v);
		initView(v);
		return v;
	}

	public void setActListener(BaseActivity.OnActivityActListener lis) {
		this.actListener = lis;
	}

	@Override
	public Object onActAction(int requestType, Object data) {
		return null;
	}

	@Override
	public boolean onActBackPressed() {
		return false;
	}
}
