/*
 * Builds a touch event frame with message type 500 from module 1 to module 2, 32 bytes long per
 * its head. After the head come five little-endian ints: press state, then the x and y of two
 * fingers. setFingerInfo sets all five at once, and getBytes serializes them.
 */
package com.hikvision.multiscreen.protocol.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class HikTouchRequest extends Request {

    public static final int HIKTOUCH_UP = 0;
    public static final int HIKTOUCH_DOWN = 1;
    public static final int HIKTOUCH_MOVE = 2;
    public static final int HIKTOUCH_DEFAULT = 3;
	/**
	 * Starts as HIKTOUCH_DEFAULT, 3, until setFingerInfo replaces it; the value is written as
	 * given, without a check against the constants.
	 */
	private int pressState = HIKTOUCH_DEFAULT;

    private int finger1X = 0;
    private int finger1Y = 0;
    private int finger2X = 0;
    private int finger2Y = 0;

    public HikTouchRequest() {
        head.setMsgType((short) 500);
        head.setSendModlueName((short) 1);
        head.setRcvModlueName((short) 2);
        head.setMsgLen((short) 32);
        head.setRsv((short) 0);
        head.setRsvTwo((short) 0);
    }

    @Override
    public byte[] getBytes() {
        // Each value is byte-reversed because ByteBuffer writes big-endian; head bytes plus 20
        // must fit in 32, and any remaining bytes stay zero.
        ByteBuffer bb = ByteBuffer.allocate(head.getMsgLen());
        byte[] bytes = new byte[head.getMsgLen()];
        bb.put(head.getBytes());
        bb.putInt(Integer.reverseBytes(pressState));
        
        bb.putInt(Integer.reverseBytes(finger1X));
        bb.putInt(Integer.reverseBytes(finger1Y));

        bb.putInt(Integer.reverseBytes(finger2X));
        bb.putInt(Integer.reverseBytes(finger2Y));
        
        if (bb != null && bytes != null) {
            ((Buffer) bb).rewind();
            bb.get(bytes, 0, bytes.length);
            ((Buffer) bb).clear();
        }
        return bytes;
    }
    
    public void setFingerInfo(int pressState, int f1x, int f1y, int f2x, int f2y) {
    	this.pressState = pressState;
        this.finger1X = f1x;
        this.finger1Y = f1y;
        this.finger2X = f2x;
        this.finger2Y = f2y;
    }

	public int getFinger1X() {
		return finger1X;
	}
	
	public int getPressState() {
		return pressState;
	}

	public int getFinger1Y() {
		return finger1Y;
	}

	public int getFinger2X() {
		return finger2X;
	}

	public int getFinger2Y() {
		return finger2Y;
	}
}
