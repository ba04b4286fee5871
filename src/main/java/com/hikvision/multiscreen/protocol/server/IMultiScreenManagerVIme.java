package com.hikvision.multiscreen.protocol.server;

/**
 * 海思媒体设备
 * 
 */
public interface IMultiScreenManagerVIme {

    /**
     * 复位
     */
    void controlVImeOperation();

}
