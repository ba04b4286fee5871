/*
 * Singleton bridge to one of two native input libraries, chosen by a static device flag: 2 selects
 * vinput_jni and its HI_VINPUT functions, 1 selects hisi_vinput_jni and its HI_RemoteControl
 * functions, any other value neither. getInstance records the flag and loads the matching library
 * on every call, so initRemote, deInitRemote and inputMessage dispatch on whatever flag the latest
 * getInstance call set.
 */
package com.selnelor.multiscreen.protocol;

import android.util.Log;

public class Vinput {
    
    private static final String REMOTE_SERVER_LIB_NAME_R1 = "hisi_vinput_jni";
    private static final String REMOTE_SERVER_LIB_NAME_R2 = "vinput_jni";
    private static Vinput mRemoteControl = null;
    /**
     * Static and shared by every caller of the single instance.
     */
    private static int devFlag = 0;

    public static Vinput getInstance(int deviceFlag){
    	
    	// Overwritten on every call, even when the instance already exists.
    	devFlag = deviceFlag;
    	Log.e("Vinput", "Vinput devFlag == " + devFlag);
    	
    	if(mRemoteControl == null){
    		mRemoteControl = new Vinput();
    	}
    	loadLibrary();
    	return mRemoteControl; 
    }
    
    //** Load library *
    public static void loadLibrary(){
    	Log.e("Vinput", "Vinput loadLibrary == " + devFlag);
		// Any flag other than 1 or 2 loads no library.
		if (devFlag == 2) {
			System.loadLibrary(REMOTE_SERVER_LIB_NAME_R2);
	    }else if (devFlag == 1) {
		System.loadLibrary(REMOTE_SERVER_LIB_NAME_R1);
	    } 
    }
    
    /** 
	 * Initialize Remote Control
	 * @return operation status
	 */
	public int initRemote() {
		// Returns -1 without a native call when the flag is neither 2 nor 1.
		return devFlag == 2 	? HI_VINPUT_Init() 
				: devFlag == 1	? HI_RemoteControl_Init() : -1;
	}

	/** 
	 *Deinitialize Remote Control
	 * @return operation status
	 */
	public int deInitRemote() {
		return devFlag == 2 	? HI_VINPUT_Deinit() 
													: devFlag == 1 ? HI_RemoteControl_Deinit() : -1;
	}

	/** 
	 * remote control event
	 * @param mMessage  message data
	 */
	public void inputMessage(byte[] mMessage) {
		// With any other flag the message is dropped; the native status returned for flag 2 is
		// ignored.
		if (devFlag == 2)
			HI_VINPUT_InputMessage(mMessage);
		else if (devFlag == 1)
			HI_RemoteControl_InputMessage(mMessage);
	}

	private native int    HI_VINPUT_Init();
	private native int    HI_VINPUT_Deinit();
	private native int    HI_VINPUT_InputMessage(byte[] message);

	private native int    HI_RemoteControl_Init();
	private native int    HI_RemoteControl_Deinit();
	private native void   HI_RemoteControl_InputMessage(byte[] message);

	/**
     * Start input server.
     * @param serverIP - input server IP 
     * @param serverPort - input server Port
     */
    private native int HI_RemoteCtrl_StartServer(String serverIP, int serverPort);
    
    /** 
     * Stop input server.
     */
    private native int HI_RemoteCtrl_StopServer();

}
