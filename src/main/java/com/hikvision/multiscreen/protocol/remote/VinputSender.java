package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.Request;
import com.hikvision.multiscreen.protocol.utils.LogTool;
import com.hikvision.multiscreen.protocol.utils.UDPClient;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Sends requests to one device's "vinput" service over UDP. A single socket is kept for the
 * object's whole life.
 */
abstract class VinputSender
{
    private DeviceInfo mDevice = null;
    private DatagramSocket mSocket = null;

    VinputSender(DeviceInfo deviceInfo, String name)
    {
        // With a null device nothing is opened and every send is skipped.
        if (deviceInfo == null) {
            LogTool.e("device info is null in " + name + ".");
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

    void sendToVirtualDriver(Request message) {
        if (mDevice != null) {
            UDPClient.send(mSocket, mDevice.getDeviceIP(), mDevice
                    .getService("vinput").getServicePort(), message);
        }
    }
}
