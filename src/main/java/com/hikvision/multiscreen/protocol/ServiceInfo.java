/*
 * Holds one service's name, port and numeric id, as stored in DeviceInfo's service map; the name
 * starts null, and the port and id start at zero until set.
 */
package com.hikvision.multiscreen.protocol;

public class ServiceInfo {
	private String mServiceName = null;
	private int mServicePort;
	private int ServiceId;

	public void setServiceName(String mServiceName) {
		this.mServiceName = mServiceName;
	}

	public void setServiceID(int id) {
		this.ServiceId = id;
	}

	public void setServicePort(int port) {
		this.mServicePort = port;
	}

	public String getServiceName() {
		return this.mServiceName;
	}

	public int getServiceId() {
		return ServiceId;
	}

	public int getServicePort() {
		return mServicePort;
	}
}
