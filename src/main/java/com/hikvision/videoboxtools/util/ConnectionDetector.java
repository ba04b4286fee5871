package com.hikvision.videoboxtools.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone is on Wi-Fi.
 */
public class ConnectionDetector {

	/**
	 * 0 when the active network is a connected Wi-Fi, -1 otherwise.
	 */
	public static int checkWifiStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 0;
		}
		return -1;
	}
}
