/*
 * Runs the settings screen: a vibrate toggle, a help page, the app's version label and an update
 * check. The toggle writes its value to shared preferences and mirrors it into Constants.vibrate.
 * An update check runs CheckUpdateTask, which shows a wait dialog and calls
 * UpdateUtils.checkUpdate off the UI thread. The returned code then picks a toast or an update
 * dialog whose "now" button opens the download page. The isCheckUpdate flag stops a second check
 * from starting while one is in progress, and the version field carries the result from the
 * background thread to onPostExecute.
 */
package com.hikvision.videoboxtools.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.hikvision.videoboxtools.HelpActivity;
import com.hikvision.videoboxtools.R;
import com.hikvision.videoboxtools.util.CommonUtil;
import com.hikvision.videoboxtools.util.Constants;
import com.hikvision.videoboxtools.util.RemoteVersion;
import com.hikvision.videoboxtools.util.UpdateUtils;

@SuppressLint("InflateParams")
public class SettingFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private Resources res;
	private SharedPreferences sp;
	/**
	 * Opened with ACTION_VIEW, that is in a browser or store app, when update_now is pressed.
	 */
	private static final String DOWNLOAD_UEL = "http://a.app.qq.com/o/simple.jsp?pkgname=com.hikvision.videoboxtools&g_f=993258";

	private RemoteVersion version;
	private Dialog dialog;
	/**
	 * False until the first onCheckedChanged after attaching, so that call never vibrates;
	 * onDetach resets it.
	 */
	boolean isInited;

	private boolean isCheckUpdate;
	private CheckUpdateTask task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.setting);
	}

	@Override
	public void findView(View v) {}

	@Override
	public void initView(View v) {
		sp = getActivity().getSharedPreferences("Ezviz_Box", Context.MODE_PRIVATE);
		res = getActivity().getResources();
		v.findViewById(R.id.slide_menu).setOnClickListener(this);
		// sp must be assigned and the listener set before setChecked: setChecked fires
		// onCheckedChanged when the state changes, and that call commits to sp.
		ToggleButton tb = (ToggleButton) v.findViewById(R.id.vibrate);
		tb.setOnCheckedChangeListener(this);
		tb.setChecked(Constants.vibrate);
		v.findViewById(R.id.help_layout).setOnClickListener(this);
		v.findViewById(R.id.check_update).setOnClickListener(this);
		String version = res.getString(R.string.version);
		String versionName = getAppVersionName(getActivity());
		TextView versionTv = (TextView) v.findViewById(R.id.version);
		// The version string resource is used as a format pattern, with the app's version name as
		// its argument.
		versionTv.setText(String.format(version, versionName));
	}

	/**
	 * Returns an empty string when the version name is null or empty, or when the lookup throws;
	 * the exception is only logged.
	 */
	public String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	private String getOSVersion() {
		String versionRelease = Build.VERSION.RELEASE;
		// RELEASE "9" gives "Android9", with no space.
		return "Android" + versionRelease;
	}

	@Override
	public void release() {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// commit() writes synchronously on the UI thread before the in-memory flag changes.
		sp.edit().putBoolean("vibrate", isChecked).commit();
		Constants.vibrate = isChecked;
		if (isChecked && isInited) {
			CommonUtil.vibrate(getActivity());
		}
		notifyVibrateChanged();
		isInited = true;
	}

	private void notifyVibrateChanged() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.slide_menu:
			if (actListener != null) {
				actListener.showLeftMenu();
			}
			break;
		case R.id.btn_no_need_update:
			dialog.dismiss();
			break;
		case R.id.check_update:
			// The guard blocks a new check while isCheckUpdate is set. Each click builds a new
			// task because an AsyncTask can be executed only once.
			if (!isCheckUpdate) {
				task = new CheckUpdateTask();
				task.execute(new Integer[] { 0 });
			}
			break;
		case R.id.help_layout:
			getActivity().startActivity(new Intent(getActivity(), HelpActivity.class));
			break;
		// update_later and update_now get this listener only in showUpdateDialog, which assigns
		// dialog first, so dialog is set when they fire.
		case R.id.update_later:
			dialog.dismiss();
			break;
		case R.id.update_now:
			dialog.dismiss();
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse(DOWNLOAD_UEL));
			startActivity(intent);
			break;

		}
	}

	/**
	 * Any dialog still showing is dismissed before the field is replaced, so only one update
	 * dialog is open at a time; the changelog scrolls inside its text view.
	 */
	private void showUpdateDialog(String versionText) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new Dialog(getActivity(), R.style.dialog);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.update, null);
		v.findViewById(R.id.update_later).setOnClickListener(this);
		v.findViewById(R.id.update_now).setOnClickListener(this);
		TextView updateInfo = (TextView) v.findViewById(R.id.update_info);
		updateInfo.setText(versionText);
		updateInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
		dialog.setContentView(v);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	class CheckUpdateTask extends AsyncTask<Integer, Integer, Integer> {
		private Dialog waitDialog;

		@Override
		protected void onPreExecute() {
			// The flag is set on the UI thread before the background work starts, so a second
			// click during the check is ignored.
			isCheckUpdate = true;
			super.onPreExecute();
			waitDialog = new Dialog(getActivity(), R.style.dialog);
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.check_update, null);
			waitDialog.setContentView(v);
			waitDialog.setCancelable(true);
			waitDialog.setCanceledOnTouchOutside(false);
			// Dismissing the wait dialog, including with Back since it is cancelable, clears the
			// flag without cancelling the task, so a new check can be started while this one is
			// still running.
			waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					isCheckUpdate = false;
				}
			});
			waitDialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Runs on a background thread; the version it stores is read back on the UI thread in
			// onPostExecute for the changelog.
			version = UpdateUtils.checkUpdate(getOSVersion(), getAppVersionName(getActivity()));
			return version.getUpdateType();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			waitDialog.dismiss();
			// Codes -1, 3 and 5 toast a failure, but only while the fragment is still attached.
			// Code 0 toasts that no update is needed, codes 1 and 2 both open the update dialog,
			// and any other code shows nothing.
			switch (result) {
			case -1:
			case 3:
			case 5:
				if (getActivity() != null) {
					CommonUtil.showToast(getActivity(), R.string.check_update_failed, Toast.LENGTH_SHORT);
				}
				break;
			case 0:// no need update
				CommonUtil.showToast(getActivity(), R.string.no_need_update, Toast.LENGTH_SHORT);
				break;
			case 1:
				showUpdateDialog(version.getChangLog());
				break;
			case 2:
				showUpdateDialog(version.getChangLog());
				break;
			}
			isCheckUpdate = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			isCheckUpdate = false;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A check still running would answer into a detached fragment; cancelled, it shows nothing.
		if (task != null) {
			task.cancel(true);
		}
		// The next attach starts over, so its first toggle callback again does not vibrate.
		isInited = false;
	}

}
