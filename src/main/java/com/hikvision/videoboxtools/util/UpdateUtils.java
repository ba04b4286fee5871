package com.hikvision.videoboxtools.util;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the update server (Constants.UPDATE_SERVER) about the app's version.
 */
public class UpdateUtils {

	private static final String TAG = "UpdateUtils";

	private static final int TIMEOUT = 10000;

	/**
	 * GETs UPDATE_SERVER?os=..&version=.. and reads the JSON reply, whose keys are RemoteVersion's
	 * fields. updateType is 0 when up to date, 1 or 2 when a newer version exists; it stays -1 when
	 * no server is set or the request fails.
	 */
	public static RemoteVersion checkUpdate(String os, String versionName) {
		RemoteVersion version = new RemoteVersion();
		if (Constants.UPDATE_SERVER == null || Constants.UPDATE_SERVER.length() == 0) {
			return version;
		}
		HttpURLConnection conn = null;
		try {
			URL url = new URL(Constants.UPDATE_SERVER + "?os=" + URLEncoder.encode(os, "UTF-8")
					+ "&version=" + URLEncoder.encode(versionName, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return version;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			version.setLatestVersionName(json.optString("latestVersionName"));
			version.setApkUrl(json.optString("apkUrl"));
			version.setApkSize(json.optLong("apkSize"));
			version.setChangLog(json.optString("changLog"));
			version.setMd5(json.optString("md5"));
			version.setUpdateType(json.optInt("updateType", -1));
		} catch (Exception e) {
			Log.e(TAG, "check update failed", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return version;
	}
}
