/*
 * Gathers small static helpers used across the app: a short vibration, a per-handset directory
 * name, the app's version name, centered toasts, and a count of upload files whose client names
 * repeat. No helper keeps state between calls.
 */
package com.hikvision.videoboxtools.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CommonUtil {
	
	public static void vibrate(Context mContext) {
		Vibrator vibrator = (Vibrator) mContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(100);
	}

	public static String getFtpDir(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Spaces in the model name become dashes, and the telephony device ID is appended after an
		// underscore.
		return Build.MODEL.trim().replace(" ", "-")+ "_"+ tm.getDeviceId();
	}
	
	public static String getVersionName(Context context) {
		// This default is returned when the package lookup throws, because the exception is
		// swallowed.
		String strVer = "1.0.0";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo packageInfo = manager.getPackageInfo(
					context.getPackageName(), 0);
			strVer = packageInfo.versionName;
		} catch (Exception e) {
		}
		
		return strVer;
	}


	public static void showToast(Context context, String toast, int time) {
		Toast tt = Toast.makeText(context, toast,time);
		tt.setGravity(Gravity.CENTER, 0, 0);
		tt.show();
	}
	
	public static void showToast(Context context, int resourceId, int time) {
		String toast = context.getResources().getString(resourceId);
		Toast tt = Toast.makeText(context, toast, time);
		tt.setGravity(Gravity.CENTER, 0, 0);
		tt.show();
	}
	
	/**
	 * Counts files whose clientName occurs more than once across both lists. Example: names
	 * a,a,a,b give 2 removed copies plus 1 duplicated name, so 3. The callers' objects are left
	 * unchanged.
	 */
	public static int getDuplicationCount(List<UploadFile> uploadingFiles,
			List<UploadFile> uploadedFiles) {
		int duplicationCount = 0;
		List<UploadFile> tmpAllList = new ArrayList<UploadFile>();
		tmpAllList.addAll(uploadingFiles);
		tmpAllList.addAll(uploadedFiles);
		List<UploadFile> copies = new ArrayList<UploadFile>();
		
		// Each pass takes element i as the anchor, collects later entries with the same clientName
		// as copies and counts that name once. Failed uploads are never anchors, but they can
		// still be collected as copies of another entry.
		for (int i = 0; i < tmpAllList.size(); i++) {
			if (tmpAllList.get(i).uploadState == UploadFile.UPLOAD_FAILED) {
				continue;
			}

			boolean hasCount = false;
			for (int j = tmpAllList.size() - 1; j > i; j--) {
				if (tmpAllList.get(i).clientName.equals(tmpAllList.get(j).clientName)) {
					copies.add(tmpAllList.get(j));
					if (!hasCount) {
						duplicationCount++;
						hasCount = true;
					}
				}
			}
			
			// This pass stops at index 1, so index 0 is never removed. Removing copies after each
			// pass keeps them from becoming anchors later.
			for (int j = tmpAllList.size() - 1; j > 0; j--) {
				if (copies.contains(tmpAllList.get(j))) {
					tmpAllList.remove(j);
				}
			}
		}
		
		// Removed copies (the original total minus what remains) are added to the number of
		// duplicated names.
		duplicationCount = uploadingFiles.size() + uploadedFiles.size()
				- tmpAllList.size() + duplicationCount;
		return duplicationCount;
	}
}
