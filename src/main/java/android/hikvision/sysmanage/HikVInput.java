package android.hikvision.sysmanage;

public class HikVInput {

	static {
		// Loads the library only. There is no native_init or per-instance setup, so the class
		// holds no native state of its own.
		System.loadLibrary("hiksysmanager_jni");
	}
	
	/*
	sendtype 信息类型，1表示ds安防联动,join事件
	deviceID 多用于dsl(0/1),join（Max）
	subType  多用于join
	alarmType  多用于join
	command  多用于join
	*/
	public native int hikvinput_send(int sendtype, int deviceID, int subType, int alarmType, int command);

}
