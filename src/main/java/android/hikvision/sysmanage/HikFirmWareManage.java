/*
 * Native-backed access to device identity and firmware data: serial, firmware, device and product
 * strings, dongle version and update calls, and a security key read and write. The static block
 * loads the JNI library and runs native_init. Each constructor hands native code a weak reference
 * to the new instance, and finalize calls native_finalize.
 */
package android.hikvision.sysmanage;

import android.util.Log;

import java.lang.ref.WeakReference;

public class HikFirmWareManage {
	public final native String readSerialNum();

	public final native String readFirmWare();

	public final native String readDevType();

	public final native String readProductType();

	public final native String readProductIdentify();

	public native String getDongleCodeVersion();

	public native String getDongleUpdateFileVersion(String fileName);

	public native int updateDongleVersion(String fileName);
	
	public final native String readSecKey();

	public final native int writeSecKey(String secKey);

	static {
		System.loadLibrary("hiksysmanager_jni");
		native_init();
	}
	private int mNativeContext;

	private static final native void native_init();

	public HikFirmWareManage() {
		native_setup(new WeakReference<HikFirmWareManage>(this));
	}

	private final native void native_setup(WeakReference<HikFirmWareManage> hiksysmanager_this);

	private final native void native_finalize();

	@Override
	protected void finalize() {
		native_finalize();
	}

	/** @hide */
	private static void postEventFromNative(Object mediaplayer_ref, int what,
			int arg1, int arg2, Object obj) {
		// Native event callback that only logs what, arg1 and arg2 at error level and ignores the
		// reference and obj.
		Log.e("hiksysmanage_jni", "do nothing about:" + what + "," + arg1
				+ "," + arg2);
	}
}
