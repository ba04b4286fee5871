package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.MouseRequest;
import com.hikvision.multiscreen.protocol.utils.LogTool;
import com.hikvision.multiscreen.protocol.utils.UDPClient;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Sends mouse events (MouseRequest) to one device's "vinput" service over UDP. A single socket is
 * kept for the object's whole life.
 */
public class RemoteMouse
{
    /**
     * Click type of a wheel event. The box turns a wheel event with a non-zero dy into a
     * horizontal scroll of dy, and passes one with dy 0 on as a vertical wheel.
     */
    private static final int MOUSE_WHEEL = 774;

    private DeviceInfo mDevice = null;
    private DatagramSocket mSocket = null;

    public RemoteMouse(DeviceInfo deviceInfo)
    {
        // With a null device nothing is opened and every send is skipped.
        if (deviceInfo == null) {
            LogTool.e("device info is null in remote mouse.");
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

    private void sendToVirtualDriver(MouseRequest message) {
        if (mDevice != null) {
            UDPClient.send(mSocket, mDevice.getDeviceIP(), mDevice
                    .getService("vinput").getServicePort(), message);
        }
    }

    public void sendMouseClickEvent(int clickType) {
        sendToVirtualDriver(new MouseRequest(clickType, 0, 0));
    }

    public void sendMouseMoveEvent(int clickType, float dx, float dy) {
        sendToVirtualDriver(new MouseRequest(clickType, dx, dy));
    }

    /**
     * @param direction wheel direction code, sent as dx
     */
    public void sendMouseWheelEvent(int direction) {
        sendToVirtualDriver(new MouseRequest(MOUSE_WHEEL, direction, 0));
    }

    /**
     * @param direction wheel direction code, sent as dx
     * @param value scroll amount, sent as dy
     */
    public void sendMouseHoriWheelEvent(int direction, float value) {
        sendToVirtualDriver(new MouseRequest(MOUSE_WHEEL, direction, value));
    }
}
