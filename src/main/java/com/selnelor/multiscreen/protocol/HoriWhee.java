package com.selnelor.multiscreen.protocol;

public class HoriWhee {
    
    private static final String REMOTE_SERVER_LIB_HORIWHEEL = "vhwheel_jni";
    
    /**
     * Lazily created singleton. getInstance is not synchronized, so concurrent first calls can
     * create two instances.
     */
    private static HoriWhee mRemoteWheel = null;

    public static HoriWhee getInstance(){
    	

    	if(mRemoteWheel == null){

    		mRemoteWheel = new HoriWhee();
    	}
    	return mRemoteWheel; 
    }
    
    /** Load library */
    static {
		
    		// Runs when the class is initialized. If the library is missing, UnsatisfiedLinkError
    		// is thrown at that point.
    		System.loadLibrary(REMOTE_SERVER_LIB_HORIWHEEL);
	   
    }
    
    /** 
	 * Initialize wheel
	 * @return operation status
	 */
	public int initWheel() {
		// Returns the native status code unchanged.
		return vhwheelInit();
	}

	/** 
	 * Deinitialize wheel
	 * @return operation status
	 */
	public int deInitWheel() {
		return vhwheelUninit();
	}

	/** 
	 * wheel event
	 * @param keycode  event value
	 * @return operation status
	 */
	public int doWheelEvent(int keycode) {
		return vhwheelSendevent(keycode);
	}

	public  native int vhwheelInit();
	public  native int vhwheelUninit();
	public  native int vhwheelSendevent(int keycode);


}
