package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.HikPipRequest;
import com.hikvision.multiscreen.protocol.utils.LogTool;
import com.hikvision.multiscreen.protocol.utils.UDPClient;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Sends key events to one device's "vinput" service over UDP, in the HikPipRequest layout with
 * the key message type. A single socket is kept for the object's whole life.
 */
public class RemoteKeyboard
{
    private static final short KEYBOARD_MESSAGE_TYPE = 2;

    private DeviceInfo mDevice = null;
    private DatagramSocket mSocket = null;

    public RemoteKeyboard(DeviceInfo deviceInfo)
    {
        // With a null device nothing is opened and every send is skipped.
        if (deviceInfo == null) {
            LogTool.e("device info is null in remote keyboard.");
        }
        else {
            mDevice = deviceInfo;
            try {
                mSocket = new DatagramSocket();
            } catch (SocketException e) {
                LogTool.e(e.getMessage());
            }
        }
    }

    public void destroy() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    private void sendToVirtualDriver(int keycode, short updownState) {
        HikPipRequest message = new HikPipRequest(keycode, updownState);
        message.getHead().setMsgType(KEYBOARD_MESSAGE_TYPE);
        if (mDevice != null) {
            UDPClient.send(mSocket, mDevice.getDeviceIP(), mDevice
                    .getService("vinput").getServicePort(), message);
        }
    }

    /**
     * A key press: state 1 (down), then state 0 (up).
     * @param keyCode 按键码
     */
    public void sendDownAndUpKeyCode(int keyCode)
    {
        sendToVirtualDriver(keyCode, (short) 1);
        sendToVirtualDriver(keyCode, (short) 0);
    }
}
