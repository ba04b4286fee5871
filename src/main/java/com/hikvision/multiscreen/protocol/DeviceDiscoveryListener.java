/*
 * Callback for discovery progress; notify receives one of the three event codes below.
 */
package com.hikvision.multiscreen.protocol;

public interface DeviceDiscoveryListener {
	
	int EVENT_NEW_DEVICE = 0x1;
	int EVENT_START_DISCOVERY = 0x2;
	int EVENT_STOP_DISCOVERY = 0x3;
	
	void notify(int event);
	
}
