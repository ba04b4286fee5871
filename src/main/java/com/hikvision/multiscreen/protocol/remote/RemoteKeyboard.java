package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.HikPipRequest;

/**
 * Sends key events to one device's "vinput" service over UDP, in the HikPipRequest layout with
 * the key message type.
 */
public class RemoteKeyboard extends VinputSender
{
    private static final short KEYBOARD_MESSAGE_TYPE = 2;

    public RemoteKeyboard(DeviceInfo deviceInfo)
    {
        super(deviceInfo, "remote keyboard");
    }

    private void sendToVirtualDriver(int keycode, short updownState) {
        HikPipRequest message = new HikPipRequest(keycode, updownState);
        message.getHead().setMsgType(KEYBOARD_MESSAGE_TYPE);
        sendToVirtualDriver(message);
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
