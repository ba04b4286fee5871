package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;

/**
 * Remote touch events for one device. It has no sender yet, so it holds nothing
 * to release.
 */
public class RemoteTouch
{
    public RemoteTouch(DeviceInfo deviceInfo) { }

    public void destroy() { }
}
