/*
 * Java front for a native alarm-zone library. Every public method forwards to a matching native
 * call and returns its int result, device or list unchanged, except that the two list getters turn
 * a null list into an empty one. The static block loads the JNI library and runs native_init once
 * per class load, before any instance exists. getInstance lazily builds one shared instance whose
 * constructor hands native code a weak reference to it. release() frees the native side and clears
 * that instance, so a later getInstance builds a fresh one.
 */
package android.hikvision.alarm;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AlarmManager {
	static {
		System.loadLibrary("HikAlarmManager_jni");
		native_init();
	}
	
	/**
	 * Int field that no Java code in this class reads or writes; only the native side can use it.
	 */
	private int mNativeContext;

	/**
	 * 单例实例，由release()释放
	 */
	private static AlarmManager manager = null;

	private AlarmManager() {
		// A WeakReference lets native code refer back to this instance without that reference
		// itself keeping the instance reachable.
		native_setup(new WeakReference<AlarmManager>(this));
	}
	
	/**
	 * 判断指定类型的防区是否启用过默认防区
	 * @param type 防区类型
	 * @return true-表示启用过默认防区， false-表示未启用过默认防区
	 */
	public boolean isDefaultDefence(int type) {
		return native_isDefaultDefence(type);
	}
	
	/**
	 * 关联设备是否执行日程表中的安防模式动作
	 * @return true--执行日程表 ， false--不执行
	 */
	public boolean isScheduleWork(){
		return native_isScheduleWork();
	}
	
	/**
	 * 设置关联设备是否执行日程表中的安防模式动作
	 * @param isWork true--执行日程表 ， false--不执行
	 */
	public void setScheduleWork(boolean isWork){
		native_setScheduleWork(isWork);
	}
	
	/**
	 * 设置日程表
	 * @param sch 日程
	 * @return 操作结果
	 */
	public int setSchedule(ArrayList<AlarmSchedule> sch) {
		return native_setSchedule(sch);
	}
	
	/**
	 * 获取日程表，如果没有数据，将返回一个空的ArrayList
	 * @return 日程列表
	 */
	public ArrayList<AlarmSchedule> getSchedule() {
		ArrayList<AlarmSchedule> sh = native_getSchedule();
		// A null from native code becomes an empty list, so callers of getSchedule never get null.
		if (sh == null) {
			sh = new ArrayList<AlarmSchedule>();
		}
		return sh;
	}

	@Override
	protected void finalize() {
		// Runs when the garbage collector finalizes the instance and calls native_finalize on its
		// own path. It is separate from _release(), so both can run for the same instance.
		native_finalize();
	}

	/**
	 * JNI native release
	 */
	private native void _release();

	/**
	 * Release the alarmManager controller.
	 */
	public static void release() {
		// Acts only when an instance exists, so a second release, or one before getInstance, does
		// nothing. Clearing the field lets the next getInstance create a new instance.
		if (null != manager) {
			manager._release();
			manager = null;
		}
	}

	/**
	 * Returns the AlarmManager instance.
	 *
	 * @return the AlarmManager instance.
	 */
	public static AlarmManager getInstance() {
		// If the constructor throws an Exception, it is logged and manager stays null, so this
		// call returns null and the next call tries again. Errors, such as a failed library load,
		// are not caught here.
		if (null == manager) {
			try {
				manager = new AlarmManager();
			} catch (Exception e) {
				Log.i("AlarmManager", "AlarmManager.getInstance exception: "
						+ e.toString());
			}
		}
		return manager;
	}

	/**
	 * 获取配置文件中设备的个数
	 *
	 * @return 设备的个数
	 */
	public int getDeviceNum() {
		return native_deviceNum();
	}

	/**
	 * 删除指定设备
	 *
	 * @param serial
	 *            设备序列号
	 * @return 操作结果
	 */
	public int removeDevice(String serial) {
		return native_removeDevice(serial);
	}

	/**
	 * 设置设备的布防和撤防
	 *
	 * @param serial
	 *            设备序列号
	 * @param isAble
	 *            true-设备可以布防，false-设备撤防
	 * @return 操作结果
	 */
	public int setDeviceDefence(String serial, boolean isAble) {
	    return native_setDeviceDefence(serial, isAble);
	}

	/**
	 * 设置设备的名称
	 *
	 * @param serial
	 * @param name
	 * @return 操作结果
	 */
	public int setDeviceName(String serial, String name) {
		return native_setDeviceName(serial, name);
	}
	
	/**
	 * Changes one device's defence mode by serial. AlarmDevice documents its mode as one of the
	 * AlarmConstant MODE_ values.
	 */
	public int setDeviceMode(String serial, int mode) {
		return native_setDeviceMode(serial, mode);
	}

	/**
	 * 设置设备安装位置
	 *
	 * @param serial
	 *            设备序列号
	 * @param pos
	 *            安装位置
	 * @return 操作结果
	 */
	public int setDeviceInstallPosition(String serial, String pos) {
		return native_setDeviceInstallPosition(serial, pos);
	}

	/**
	 * 设置手动/自动 布防
	 *
	 * @param bManual
	 *            true-手动布防,false-自动布防
	 * @return 操作结果
	 */
	public int setDefenceMode(boolean bManual) {
		return native_setDefenceMode(bManual);
	}

	/**
	 * 手动布防
	 * 
	 * @param bDefence 布防或撤防
	 * @return 返回0表示成功 非0表示失败
	 */
	public int manualDefence(boolean bDefence) {
		return native_manualDefence(bDefence);
	}
	
	/**
	 * 设置设备是否处于学习，只有学习状态下，才过滤指定类类型的设备报警时间．
	 * @param bLearn true-处于学习状态，false-不处于学习状态
	 */
	public void setLearning(boolean bLearn) {
		native_setLearning(bLearn);
	}
	
	/**
	 * 获取所有的设备信息列表
	 * @param bReStor true---表示android和c层w未绑定，重新调用C初始化反注册和注册
	 * @return 设备列表，没有数据时返回一个空的ArrayList
	 */
	public ArrayList<AlarmDevice> getDeviceInfo(boolean bReStor) {
		ArrayList<AlarmDevice> list = native_getDeviceInfo(bReStor);
		// Same null-to-empty rule as getSchedule. bReStor is passed through untouched.
		if (list == null) {
			list = new ArrayList<AlarmDevice>();
		}
		return list;
	}
	
	public  int setDevRelatedChannel(String serial, int channel) {
		return native_setDevRelatedChannel(serial, channel);
	}
	
	/**
	 * Both arguments go to native code as given; no check is made on the file path or the timeout
	 * here.
	 */
	public int startAlarmSound(String soundFile, int timeout) {
		return native_startAlarmSound(soundFile, timeout);
	}
	
	public int stopAlarmSound() {
		return native_stopAlarmSound();
	}

	public int removeDeviceAlarmStatus(String serial, int type) {
		return native_removeDeviceAlarmStatus(serial, type);
	}

	public int removeAllAlarmStatus() {
		return native_removeAllAlarmStatus();
	}

	/**
	 * getCurMode and setCurMode take no serial, unlike setDeviceMode, which targets one device.
	 */
	public int getCurMode() {
		return native_getCurMode();
	}

	public int setCurMode(int mode) {
		return native_setCurMode(mode);
	}
	
	public int getSoundMode() {
		return native_getSoundMode();
	}

	public int setSoundMode(int mode) {
		return native_setSoundMode(mode);
	}
	
	/**
	 * 根据序列号添加无线设备
	 * @param serial 设备序列号
	 * @return 返回一个设备信息对象
	 */
	public AlarmDevice addDeviceBySerial(String serial) {
		// Returns whatever native code builds for the serial. Unlike the list getters, a null here
		// is not replaced.
		return native_addDeviceBySerial(serial);
	}
	
	/*
	* 延迟报警时间设置
	* second 延迟报警的秒数
	*/
	public void resetDelayTime(int second) {
		// The delay in seconds is not range-checked in Java, so zero or negative values reach
		// native code unchanged.
		native_resetDelaytime(second);
	}

	private final native int native_deviceNum();

	private final native int native_removeDevice(String serial);

	private final native int native_setDeviceDefence(String serial, boolean isAble);
	private final native int native_setDeviceName(String serial, String name);
	private final native int native_setDeviceInstallPosition(String serial,
															 String pos);

	private final native int native_setDefenceMode(boolean bManual);

	private final native int native_manualDefence(boolean bDefence);

	private final native void native_setLearning(boolean bLearn);

	private final native void native_setup(WeakReference<AlarmManager> alarmmgr_this);

	/**
	 * Static native, called once from the static block right after the library is loaded.
	 */
	private static final native void native_init();

	private final native void native_finalize();

	private final native ArrayList<AlarmDevice> native_getDeviceInfo(boolean bReStor);
	
	private final native int native_startAlarmSound(String soundFile, int timeout);
	
	private final native int native_stopAlarmSound();
	
	private final native int native_setDevRelatedChannel(String serial, int channel);

	private final native int native_removeDeviceAlarmStatus(String serial,int type);
	
	private final native int native_removeAllAlarmStatus();
	
	private final native int native_getCurMode();
	
	private final native int native_setCurMode(int mode);
	
	private final native int native_setDeviceMode(String serial, int mode);
	
	private final native int native_getSoundMode();

	private final native int native_setSoundMode(int mode);
	
	private native ArrayList<AlarmSchedule> native_getSchedule();
	
	private native boolean native_isDefaultDefence(int type);
	
	private native boolean native_isScheduleWork();
	
	private native void native_setScheduleWork(boolean isWork);
	
	private native int native_setSchedule(ArrayList<AlarmSchedule> sch);
	
	private final native AlarmDevice native_addDeviceBySerial(String serial);

	private final native void native_resetDelaytime(int second);
	
}
