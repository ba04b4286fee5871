package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;

/**
 * Remote sensor events for one device. It has no sender yet, so it holds nothing
 * to release.
 */
public class RemoteSensor
{
    public RemoteSensor(DeviceInfo deviceInfo) { }

    public void destroy() { }
}
