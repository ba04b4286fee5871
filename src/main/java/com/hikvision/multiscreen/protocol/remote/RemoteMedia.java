package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;

/**
 * Remote media control for one device. It has no sender yet, so it holds nothing
 * to release.
 */
public class RemoteMedia
{
    public RemoteMedia(DeviceInfo deviceInfo) { }

    public void destroy() { }
}
