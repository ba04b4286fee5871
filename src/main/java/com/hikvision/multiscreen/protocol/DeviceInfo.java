/*
 * Holds what is known about one remote device: IP address, name, serial number, product version,
 * version code and a map of ServiceInfo entries keyed by caller-chosen strings. Callers fill it
 * through setters, and getDeviceService in DeviceServiceDiscovery fills it in place during a
 * discovery exchange. The product family is worked out from substrings of the product version.
 * Adding a service under a key that already exists replaces the earlier entry.
 */
package com.hikvision.multiscreen.protocol;

import java.util.Collection;
import java.util.HashMap;

public class DeviceInfo {

    /**
     * Substrings searched for in the product version, not whole-value matches.
     */
    public static final String R1    = "R1";
    public static final String R2    = "R2";
    
    /**
     * Values returned by getProductType.
     */
    public static final int DEVICE_TYPE_UNKNOWN = -1;
    public static final int DEVICE_TYPE_R1      = 1;
    public static final int DEVICE_TYPE_R2      = 2;
    
    private String mIpAddress           = null;
    private String mDeviceName      = null;
    /**
     * Stays null unless setDeviceType is called, while the name, IP and product version start as
     * empty strings.
     */
    private String mDeviceType      = null;
    private String mDeviceSerialNum = "";
    private String mProductVersion  = null;
    /**
     * Starts as the string "0" until a version code is set.
     */
    private String mVersionCode       = "0";
    private HashMap<String, ServiceInfo> mServices = null;

    public DeviceInfo() {
            mIpAddress = "";
            mDeviceName = "";
            mProductVersion = "";
            this.mServices = new HashMap<String, ServiceInfo>();
    }

    /**
     * The address is stored as given, including null.
     */
    public DeviceInfo(String ip) {
            mIpAddress = ip;
            mDeviceName = "";
            mProductVersion = "";
            this.mServices = new HashMap<String, ServiceInfo>();
    }

    public void setDeviceIP(String ip) {
            mIpAddress = ip;
    }

    public String getDeviceType() { return mDeviceType; }

    public void setDeviceSerialNum(String serialNum) {
            mDeviceSerialNum = serialNum;
    }

    public void setProductVersion(String ProductVersion) {
            this.mProductVersion = ProductVersion;
    }

    public void setDeviceType(String type) { mDeviceType = type; }

    public String getDeviceIP() {
        return mIpAddress;
    }

    public void setDeviceName(String name) {
            this.mDeviceName = name;
    }

    public String getDeviceName() {
        return this.mDeviceName;
    }

    public String getProductVersion() { return mProductVersion; }

    public String getDeviceSerialNum() {
            return mDeviceSerialNum;
    }

    public void addService(String key, ServiceInfo service) {
            this.mServices.put(key, service);
    }

    public void removeService(String key) {
            this.mServices.remove(key);
    }

    /**
     * Returns null for a missing key, and also for a key that was added with a null service.
     */
    public ServiceInfo getService(String key) {
            if (this.mServices.containsKey(key)) {
                    return this.mServices.get(key);
            } else {
                    return null;
            }
    }

    /**
     * Returns the map's live values view, so later adds and removes show through it.
     */
    public Collection<ServiceInfo> getServiceList() {
            return this.mServices.values();
    }

    public void setVersionCode(String versionCode) {
            this.mVersionCode = versionCode;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    /**
     * R1 is tested first: a version containing both "R1" and "R2" gives DEVICE_TYPE_R1, and a null
     * version or one with neither gives DEVICE_TYPE_UNKNOWN.
     */
    public int getProductType() {
        int type = DEVICE_TYPE_UNKNOWN;

        if (null != mProductVersion) {
            if (mProductVersion.contains(R1)) type = DEVICE_TYPE_R1;
            else if (mProductVersion.contains(R2)) type = DEVICE_TYPE_R2;
        }

        return type;
    }

    /**
     * Tested on its own, so isDeviceR1 and isDeviceR2 can both be true for the same version
     * string.
     */
    public boolean isDeviceR1() {
        return (null != mProductVersion) && mProductVersion.contains(R1);
    }

    public boolean isDeviceR2() {
        return (null != mProductVersion) && mProductVersion.contains(R2);
    }
}
