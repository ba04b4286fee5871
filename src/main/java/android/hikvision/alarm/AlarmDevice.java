package android.hikvision.alarm;

import java.io.Serializable;

/**
 * Holds one alarm source. Setters store values without checking them against AlarmConstant. A new
 * object has identifier 0, which is outside the documented range that starts at 1. Its type is 0,
 * the same as ALARM_TYPE_TELECONTROLLER, and its mode is 0, which matches no MODE_ constant. Only
 * relatedChannel starts at -1 (no linked channel).
 */
public class AlarmDevice implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable after unrelated code changes. Renaming or
	 * retyping fields still breaks compatibility with stored data.
	 */
	private static final long serialVersionUID = -4546416216399997537L;
	//防区编号
	private int identifier;
	//防区状态
	private int deviceStat;
	//防区模式
	private int mode;
	//防区类型
	private int type;
	//防区是否布防
	private boolean defenced;
	//installation position
	private String installPos;
	//设备序列号
	private String serial;
	private String devName;
	//关联的摄像机通道号
	private int relatedChannel = -1;
	
	/**
	 * 获取报警源编号，从1开始。
	 * @return 返回报警源编号
	 */
	public int getIdentifier() {
		return identifier;
	}
	
	/**
	 * 获取报警源当前状态。
	 * @return  报警源状态。
	 * @see android.hikvision.alarm.AlarmConstant#STATE_NORMAL
	 * @see android.hikvision.alarm.AlarmConstant#STATE_OFF_LINE
	 * @see android.hikvision.alarm.AlarmConstant#STATE_ALARM
	 * @see android.hikvision.alarm.AlarmConstant#STATE_LOW_BATTERY
	 * @see android.hikvision.alarm.AlarmConstant#STATE_ERROR
	 * @see android.hikvision.alarm.AlarmConstant#STATE_DOOR_OPEN
	 */
	public int getDeviceStat() {
		return deviceStat;
	}
	
	/**
	 * 获取报警源安防模式。
	 * @return 报警源状态。---值为以下某一个值
	 * @see android.hikvision.alarm.AlarmConstant#MODE_IN_HOME
	 * @see android.hikvision.alarm.AlarmConstant#MODE_OUT_HOME
	 * @see android.hikvision.alarm.AlarmConstant#MODE_IN_SLEEP
	 * @see android.hikvision.alarm.AlarmConstant#MODE_24_HOUR
	 * @see android.hikvision.alarm.AlarmConstant#MODE_CLOSED
	 */
	public int getMode() {
		return mode;
	}
	
	/**
	 * 获取报警源序列号
	 * @return 序列号
	 */
	public String getSerial() {
		return serial;
	}
	
	/**
	 * 获取报警源名称
	 * @return 名称
	 */
	public String getDevName() {
		return devName;
	}
	
	/**
	 * 获取报警源安装位置
	 * @return 安装位置
	 */
	public String getInstallPos() {
		return installPos;
	}
	
	/**
	 * 获取报警源类型
	 * @return 类型
	 * @see android.hikvision.alarm.AlarmConstant
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * 获取报警源布防状态。
	 * @return true-布防，false-撤防。
	 */
	public boolean isDefenced() {
		return defenced;
	}
	
	/**
	 * 获取报警源关联的摄像机通道号，没有则返回-1.
	 * @return 通道号
	 */
	public int getRelatedChannel() {
		return relatedChannel;
	}
	
	/**
	 * 设置报警源编号，从1开始。
	 * @param identifier
	 */
	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}
	
	/**
	 * 设置报警源状态。--只能为以下某一个值
	 * @param deviceStat
	 * @see android.hikvision.alarm.AlarmConstant#STATE_NORMAL
	 * @see android.hikvision.alarm.AlarmConstant#STATE_OFF_LINE
	 * @see android.hikvision.alarm.AlarmConstant#STATE_ALARM
	 * @see android.hikvision.alarm.AlarmConstant#STATE_LOW_BATTERY
	 * @see android.hikvision.alarm.AlarmConstant#STATE_ERROR
	 * @see android.hikvision.alarm.AlarmConstant#STATE_DOOR_OPEN
	 */
	public void setDeviceStat(int deviceStat) {
		// No check is done here. Any int is kept, including combinations of STATE_ bits.
		this.deviceStat = deviceStat;
	}
	
	/**
	 * 设置报警源安防模式。--只能为以下某一个值
	 * @param mode
	 * @see android.hikvision.alarm.AlarmConstant#MODE_IN_HOME
	 * @see android.hikvision.alarm.AlarmConstant#MODE_OUT_HOME
	 * @see android.hikvision.alarm.AlarmConstant#MODE_IN_SLEEP
	 * @see android.hikvision.alarm.AlarmConstant#MODE_24_HOUR
	 * @see android.hikvision.alarm.AlarmConstant#MODE_CLOSED
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * 设置报警源序列号
	 * @param serial
	 */
	public void setSerial(String serial) {
		this.serial = serial;
	}
	
	/**
	 * 设置报警源的名称
	 * @param devName
	 */
	public void setDevName(String devName) {
		this.devName = devName;
	}
	
	/**
	 * 设置报警源安装位置！
	 * @param installPos
	 */
	public void setInstallPos(String installPos) {
		this.installPos = installPos;
	}
	
	/**
	 * 设置报警源类型
	 * @param type
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * 设置报警源关联的通道号，-1为无关联
	 * @param relatedChannel
	 */
	public void setRelatedChannel(int relatedChannel) {
		// -1 means no linked channel. Other negative numbers are not rejected.
		this.relatedChannel = relatedChannel;
	}
	
	/**
	 * 设置报警源布防状态
	 * @param defenced
	 */
	public void setDefenced(boolean defenced) {
		this.defenced = defenced;
	}
}
