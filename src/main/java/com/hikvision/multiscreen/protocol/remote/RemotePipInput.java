package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.HikPipRequest;

/**
 * Sends virtual key events to one device over UDP. A single socket is kept for the object's whole
 * life.
 */
public class RemotePipInput extends VinputSender
{
    /**
     * Constructs the RemotePipInput object with a DeviceInfo object.
     * 
     * @param deviceInfo the device,the message sends to this device.
     */
    public RemotePipInput(DeviceInfo deviceInfo)
    {
        // With a null device, every later send is skipped.
        super(deviceInfo, "remote keyboard");
    }
    
    /**
     * Sends a key event to the device's "vinput" service over UDP.
     * @param keycode key code
     * @param updownState key state
     */
    private void sendToVirtualDriver(int keycode,short updownState) {
        sendToVirtualDriver(new HikPipRequest(keycode,updownState));
    }
    
    /**
     * 发送虚拟键值（分别为按下或抬起）
     * @param keyCode 按键码
     * @param event_type 按下或抬起
     */
    public void sendDownOrUpKeyCode(int keyCode,short event_type)
    {
    	// Only states 0 and 1 are sent. Any other value is dropped without notice.
    	if(event_type == 1 || event_type == 0)
    		sendToVirtualDriver(keyCode,event_type);
    }
    
    /**
     * 发送虚拟键值（状态为1）
     * @param keyCode 按键码
     */
    public void sendDownAndUpKeyCode(int keyCode)
    {
    	// Sends a single message with state 1. No separate release is sent.
    	sendToVirtualDriver(keyCode,(short)1);
    }
}
