package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.HikPipRequest;
import com.hikvision.multiscreen.protocol.utils.LogTool;
import com.hikvision.multiscreen.protocol.utils.UDPClient;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Sends virtual key events to one device over UDP. A single socket is kept for the object's whole
 * life.
 */
public class RemotePipInput
{
    private DeviceInfo mDevice = null;    
    private DatagramSocket mSocket = null;
    
    /**
     * Constructs the RemotePipInput object with a DeviceInfo object.
     * 
     * @param deviceInfo the device,the message sends to this device.
     */
    public RemotePipInput(DeviceInfo deviceInfo)
    {
        // With a null device, neither field is set, so every later send is skipped.
        if (deviceInfo == null) {
            LogTool.e("device info is null in remote keyboard.");
        }
        else {
            mDevice = deviceInfo;
            try {
                // Binds to any free local port. If this fails, mSocket stays null.
                mSocket = new DatagramSocket();
            } catch (SocketException e) {
                LogTool.e(e.getMessage());
            }
        }
    }
    
    protected void destroy() {
        if (mSocket != null) {
            mSocket.close();
            // Cleared so that calling destroy again does nothing.
            mSocket = null;
        }
    }
    
    /**
     * Sends a key event to the device's "vinput" service over UDP.
     * @param device target device
     * @param keycode key code
     * @param updownState key state
     */
    private void sendToVirtualDriver(DeviceInfo device, int keycode,short updownState) {
        HikPipRequest message = new HikPipRequest(keycode,updownState);
        if (device != null) {
            UDPClient.send(mSocket, device.getDeviceIP(), device
                    .getService("vinput").getServicePort(), message);
        }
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
    		sendToVirtualDriver(mDevice, keyCode,event_type);
    }
    
    /**
     * 发送虚拟键值（状态为1）
     * @param keyCode 按键码
     */
    public void sendDownAndUpKeyCode(int keyCode)
    {
    	// Sends a single message with state 1. No separate release is sent.
    	sendToVirtualDriver(mDevice, keyCode,(short)1);
    }
}
