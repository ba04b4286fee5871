package com.hikvision.multiscreen.protocol.utils;

import android.util.Log;

/**
 * Library log under one tag. A null message is logged as "null".
 */
public class LogTool {

	private static final String TAG = "MultiScreen";

	public static void v(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
