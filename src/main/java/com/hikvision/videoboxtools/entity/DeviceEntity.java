/*
 * Holds a device's name, address, type and two connection flags.
 */
package com.hikvision.videoboxtools.entity;

public class DeviceEntity {
	public String deviceName;
	public String deviceIP;
	public String deviceType;
	public boolean isConnecting=false;
	public boolean isConnectted=false;
}
