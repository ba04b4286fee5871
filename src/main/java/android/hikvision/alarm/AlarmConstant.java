/*
 * Shared integer codes for the alarm package: zone trigger types, device status values, alarm
 * sound states and defence modes. AlarmDevice fields, AlarmSchedule entries and AlarmManager calls
 * carry these codes as plain ints. The nonzero status values 1, 2, 4, 8 and 0x10 are each a
 * distinct single bit.
 */
package android.hikvision.alarm;

/**
 * The groups reuse numbers. For example, 0 is the remote-controller trigger type, the normal
 * status and the alarm sound state, and 0xFF is both the unknown type and the 24-hour mode. A
 * value only has meaning together with the field or call it came from.
 */
public interface AlarmConstant {
	
	/**
     * 遥控器触发
     */
	int ALARM_TYPE_TELECONTROLLER = 0;
	
    /**
     * 紧急按钮触发
     */
    int ALARM_TYPE_EMERGENCY = 1;
    
    /**
     * A1平台 遥控器
     */
    int A1_ALARM_TYPE_TELECONTROLLER =2;
    
    /**
     * 烟雾报警触发
     */
    int ALARM_TYPE_SMOKING = 3;
    
    /**
     * 煤气报警触发
     */
    int ALARM_TYPE_GAS	= 4;
    
    /**
     * 水浸报警触发
     */
    int ALARM_TYPE_WATER = 5;
    
    /**
     * 红外探测器触发
     */
    int ALARM_TYPE_INFRARED = 6;
    
    /**
     * 门磁报警触发
     */
    int ALARM_TYPE_DOOR = 7;
    
    /**
     * 声音探测器触发
     */
    int ALARM_TYPE_SOUND = 8;
    
    /**
     * 光照报警触发
     */
    int ALARM_TYPE_LIGHT = 9;
    
    /**
     * 声光报警触发
     */
    int ALARM_TYPE_SOUND_LIGHT = 10;
    
    /**
     * 键盘触发
     */
    int ALARM_TYPE_KEYBOARD = 11;
    
    /**
     * 无效类型
     */
    int ALARM_TYPE_UNKNOWN = 0xFF;
    
    // ------------------------------
    // device status definations
    /**
     * 报警设备正常状态
     */
    int STATE_NORMAL = 0;
    
    /**
     * 报警设备离线状态
     */
    int STATE_OFF_LINE = 1;
    
    /**
     * 报警设备报警状态
     */
    int STATE_ALARM	= 2;
    
    /**
     * 报警设备报警电量偏低
     */
    int STATE_LOW_BATTERY = 4;
    
    /**
     * 报警设备报警出错状态
     */
    int STATE_ERROR = 8;
    
    /**
     * 门磁处于打开状态
     */
    int STATE_DOOR_OPEN = 0x10;
    
    // ------------------------------
    // sound status definations
    /**
     * 正在报警状态
     */
    int SOUND_ALARM = 0;
    
    /**
     * 提示状态，如有遥控器进入布防状态
     */
    int SOUND_REMIND = 1;
    
    /**
     * 静音
     */
    int SOUND_MUTE = 2;
    
    // ------------------------------
    // DefenceMode definations
    /**
     * 休眠状态，移动侦测报警触发
     */
    int MODE_IN_SLEEP	= 0x04;
    
    /**
     * 24小时布防，只要防区报警就触发
     */
    int MODE_24_HOUR	= 0xFF;
    
    /**
     * 在家模式，门磁和移动侦测报警触发
     */
    int MODE_IN_HOME	= 0x01;
    
    /**
     * 外出模式，门磁，移动侦测和红外报警触发
     */
    int MODE_OUT_HOME	= 0x02;
    
    /**
     * 撤防状态
     */
    int MODE_CLOSED	= 0x80;
}
