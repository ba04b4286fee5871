/*
 * Native-backed network checks for a named interface such as eth0 or wlan0. testNetWorkState
 * returns an int code, getNetDatas a DataResult with traffic counts, and ping a PingResult.
 * backUpNetDevPackage takes a port index and two package paths. Library loading, native_init, the
 * weak-reference setup and native_finalize follow the same pattern as HikFirmWareManage.
 */
package android.hikvision.sysmanage;

import android.annotation.SuppressLint;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * HikNetCheck class.
 */
@SuppressLint("UseSparseArrays")
public class HikNetCheck {

	public static final String ETH_NET = "eth0";
	public static final String WIFI = "wlan0";

	public static final int NETDA_OK = 0;
	/**
	 * Each code from 0x0001 to 0x1000 is a distinct single bit and can be tested with a bitwise
	 * AND. NETDA_ERR is -1, which has every bit set and so would pass every such test; compare it
	 * with == first.
	 */
	public static final int NETDA_ERR = -1;
	public static final int NETDA_ERR_LINK_NOTUP = 0x0001; // 网络没UP
	public static final int NETDA_ERR_LINK_NOLINK = 0x0002;// 没有连接
	public static final int NETDA_ERR_LINK_TYPE = 0x0004; // 网络配置错误，设备为本分域，却使用DHCP获取IP
	public static final int NETDA_WARN_LINK_MTU = 0x0008;// 网络媒质访问单元MTU设置不合理，过大或过小;
	public static final int NETDA_ERR_IP_LAYER_IP = 0x0010;// IP错误，IP为0.0.0.0或队广播地址IP为255.255.255.255
	public static final int NETDA_WARN_IP_LAYER_MASK = 0x0020;// Mask设置错误（掩码最长连续位全为0）
	public static final int NETDA_WARN_IP_LAYER_GATEWAY = 0x0040;// 网关设置错误：1，非本网网关地址；2，网段网关地址
	public static final int NETDA_ERR_IP_LAYER_GATEWAY_NO_REACH = 0x0080;// 访问不到网关  ns_ping
	public static final int NETDA_ERR_IP_LAYER_IPCONFLICT = 0x0100;
	public static final int NETDA_ERR_IP_MACCONFLICT = 0x0200;
	public static final int NETDA_WARN_IP_LAYER_DNS = 0x0400;
	public static final int NETDA_WARN_IP_LAYER_NODNS = 0x0800;
	public static final int NETDA_ERR_IP_INTERNET = 0x1000;

	/**
	 * The ping codes are plain numbers 1 to 3, not bits, and they reuse values of the link-state
	 * bits, so they are only meaningful for ping results. NETDA_PING_NOT_SUPPORT equals
	 * Integer.MAX_VALUE.
	 */
	public static final int NETDA_PING_INVALID_PARAM = 0x0001;
	/*
	错误代码：1、无效的ip地址； 2、无法解析符号名
	*/
	public static final int NETDA_PING_NO_DNS = 0x0002;//ping域名时无法解析符号名
	public static final int NETDA_PING_HOST_UNREACHABLE = 0x0003;//Net Unreachable
	public static final int NETDA_PING_NOT_SUPPORT = 0x7FFFFFFF;

	private int mNativeContext;

	static {
		System.loadLibrary("hiksysmanager_jni");
		native_init();
	}
	private static final native void native_init();
	public HikNetCheck() {
		native_setup(new WeakReference<HikNetCheck>(this));
	}
	private final native void native_setup(WeakReference<HikNetCheck> hiknetcheck_this);
	private final native void native_finalize();

	@Override
	protected void finalize() {
		native_finalize();
	}
	public final native int testNetWorkState(String interfaceName);

	public final native DataResult getNetDatas(String interfaceName);

	public final native PingResult ping(String destAddr, String interfaceName,int timeout);
	
	public final native int backUpNetDevPackage(int cardPortNumber,String newFilePackagePath,String oldFilePackagePath);//cardPortNumber 网口序号，从0开始

	/** @hide */
    private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2, Object obj) {
    	Log.e("hiksysmanage_jni", "do nothing about:" + what + "," + arg1 + "," + arg2);
    }
}
