/*
 * A mutable holder of a server's device ID, IP, port, protocol and description, where "" and -1
 * mean unset.
 */
package com.hikvision.videoboxtools.util;

public class ServerInfo {
    public String deviceID = "";
    public String IP = "";
    public int PORT = -1;
    public String PROTOCOL = "";
    public String DESCRIPTION = "";
    
    /**
     * 重置对象
     */
    public void reset(){
        // Restores the same values as the field initializers.
        deviceID = "";
        IP = "";
        PORT = -1;
        PROTOCOL = "";
        DESCRIPTION = "";
    }
    
    public void setServerInfo(ServerInfo srtInfo){
        // A null source leaves every field unchanged.
        if(srtInfo != null){
            this.deviceID = srtInfo.deviceID;
            this.IP = srtInfo.IP;
            this.PORT = srtInfo.PORT;
            this.PROTOCOL = srtInfo.PROTOCOL;
            this.DESCRIPTION = srtInfo.DESCRIPTION;
        }
    }
    
    /**
     * 信息是否正确
     */
    public boolean checkServerInfo(){
        return false;
    }
    
    /**
     * 打印信息
     */
    public void debugInfo(){};
}
