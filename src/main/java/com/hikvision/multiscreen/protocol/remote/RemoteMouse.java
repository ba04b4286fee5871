package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.MouseRequest;

/**
 * Sends mouse events (MouseRequest) to one device's "vinput" service over UDP.
 */
public class RemoteMouse extends VinputSender
{
    /**
     * Click type of a wheel event. The box turns a wheel event with a non-zero dy into a
     * horizontal scroll of dy, and passes one with dy 0 on as a vertical wheel.
     */
    private static final int MOUSE_WHEEL = 774;

    public RemoteMouse(DeviceInfo deviceInfo)
    {
        super(deviceInfo, "remote mouse");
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
