/*
 * Holds the codes and keys shared across the app. Integer codes tag messages, operations and
 * modes, and string constants serve as tags and keys. A few mutable static fields at the end act
 * as global settings that any class can read or change at runtime, so a change in one place is
 * seen everywhere.
 */
package com.hikvision.videoboxtools.util;

import android.os.Build;

public class Constants {
	/**
	 * These message codes are unique only inside their own group, so the receiving handler has to
	 * know which group it expects.
	 */
	public static final int INPUT_NOTIFY = 10;
	public static final int GET_BOX_STATUS = 6;
	public static final int BOX_STATUS_GET = 11;
	public static final int SERVICE_BIND = 7;
	public static final int SERVICE_GET_BIND = 9;
	/**
	 * The value -1 sits beside SKIP, OVERIDE and RENAME, which are the same-name choices stored in
	 * SAME_NAME_OPERATE.
	 */
	public static final int USR_CHOOSE = -1;
	public static final int SKIP = 1;
	public static final int OVERIDE = 2;
	public static final int RENAME = 3;
	public static final int BOX_CONNECTED = 4;
	public static final int BOX_DISCONNECTED = 5;
	public static final int SHOW_DEVICE_INFO = 12;
	/**
	 * This value equals OVERIDE (both are 2), so the two can only be told apart by context.
	 */
	public static final int VIRBATE_CHANGED = 2;
	public static final String VIRBATE_CHANGED_TAG = "virabte_change";
	public static final String VIBRATE = "vibrate";
	public static final String DATE_FORMAT ="yyyy/MM/dd HH:mm";
	
	public static final String BOX_ID_TAG = "r1_serialnum";
	public static final String BOX_IP_TAG = "r1_ip";
	public static final String BOX_FTP_USER_TAG = "r1_ftp_user";
	public static final String BOX_FTP_DEFAULT_USER = "EzvizR1";
	public static final String BOX_FTP_PWD_TAG = "r1_ftp_pwd";
	public static final String BOX_FTP_DEFAULT__PWD = "";
	public static final String FILE_PATH = "file_path";
	public static final String UPLOAD_FILE_TOTAL_SIZE_TAG = "total_size";
	public static final String UPLOAD_FILE_DONE_SIZE_TAG = "done_size";
	public static final String SP_NAME = "Ezviz_Box";
	public static final String FIRST_USE = "first";
	public static final String OLD_DEVICE_IP = "connect_device_ip";
	public static final int REQUEST_SERVER_VERSION_CODE_MININUM = 2;
	/**
	 * Each -1 value here marks that no security mode or volume is known. Real security modes run
	 * from 0 to 2.
	 */
	public static final int SERCURITY_MODE_NONE = -1;
	public static final int MAX_VOLUME_NONE = -1;
	public static final int VOLUME_NONE = -1;
	public static final int SET_SECURITY_MODE = 0;
	public static final int SET_VOLUME = 1;
	public static final int SET_UPLOAD_PROGRESS = 3;
	public static final int UPLOAD_PROGRESS = 8;
	public static final int PROGRESS_INTERVAL = 5;
	public static final String CLEAR_INFO_TAG = "clear_info";
	public static final String SECURITY_MODE_TAG = "securityMode";
	public static final String MAX_VOLUME_TAG = "maxVolume";
	public static final String CUR_VOLUME_TAG = "curVolume";
	public static final String DUPLOCATION_OPERATION = "duplocation_operation";
	public static final String DUPLICATION_COUNT = "duplication_count";
	public static final int SERCURITY_MODE_HOME = 0;
	public static final int SERCURITY_MODE_OUTSIDE = 1;
	public static final int SERCURITY_MODE_SLEEP = 2;
	public static final String SHOW_MASK_KEY = "showmaskkey";
	public static final String SHOW_MASK_TOUCH = "showmasktouch";
	public static final String SHOW_MASK_GESTURE = "showmaskgesture";
	public static final String SHOW_MASK_NODEVICE = "nodevice";
	public static final int PROGRESS_NO_UPLOAD_WORKING = -1;
	public static final String DEVICE_TYPE_R1 = "R1";
	public static final String DEVICE_TYPE_R2 = "R2";
	/**
	 * If the buffer size is read as count times unit, it runs from 1024 KB by default up to 512
	 * times that.
	 */
	public static final int FTP_DEFAULT_BUFFER_SIZE_UNIT_KB = 1024;
	public static final int FTP_DEFAULT_BUFFER_SIZE_COUNT = 1;
	public static final int FTP_MAX_BUFFER_SIZE_COUNT = 512;
	
	//switch log
	public static boolean DEBUG = true;
	/**
	 * These flags are not final, so log levels can be switched on at runtime.
	 */
	public static boolean mVFlag = false;
	public static boolean mDFlag = false;
	public static boolean mIFlag = false;
	public static boolean mWFlag = false;
	public static boolean mEFlag = false;
	
	public static boolean vibrate = false;
	/**
	 * This defaults to renaming when a file with the same name is met, and code may change it at
	 * runtime.
	 */
	public static int SAME_NAME_OPERATE = RENAME;
   	/**
   	 * This starts as the raw model name, without the dash and device ID form that
   	 * CommonUtil.getFtpDir builds.
   	 */
   	public static String FTP_DIR = Build.MODEL;
	/**
	 * Address of the update server UpdateUtils asks; empty means none is set.
	 */
	public static String UPDATE_SERVER = "";
	
}
