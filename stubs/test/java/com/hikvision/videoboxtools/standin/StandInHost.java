/*
 * Stand-in for the phone that hosts the app (Robolectric plays Android): what the phone itself does
 * before and around the app. Grants the manifest's permissions as an install does for the app's
 * target, puts the phone on Wi-Fi with address 127.0.0.1, points the app's discovery_address
 * setting at a stand-in box, hands the app its upload service when it binds it, and runs the main
 * looper while time passes.
 */
package com.hikvision.videoboxtools.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.hikvision.videoboxtools.service.FTPUploadService;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public final class StandInHost {

	private StandInHost() {
	}

	public static void prepare(String discoveryAddress, boolean wifi) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		FTPUploadService service = Robolectric.setupService(FTPUploadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FTPUploadService.class),
				service.onBind(null));

		app.getSharedPreferences("Ezviz_Box", 0).edit().putString("discovery_address", discoveryAddress).commit();
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds or time runs out. */
	public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Runs the main looper for the given real time. */
	public static void run(long millis) throws Exception {
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, millis);
	}
}
