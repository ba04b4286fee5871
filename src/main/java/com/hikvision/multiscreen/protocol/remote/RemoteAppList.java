package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;

/**
 * Remote application list control for one device. It has no sender yet, so it holds nothing
 * to release.
 */
public class RemoteAppList
{
    public RemoteAppList(DeviceInfo deviceInfo) { }

    public void destroy() { }
}
