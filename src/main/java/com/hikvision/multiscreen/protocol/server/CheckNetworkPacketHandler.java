package com.hikvision.multiscreen.protocol.server;

import java.net.DatagramPacket;

/**
 * Called synchronously on the receiver thread. The packet's buffer is reused for the next receive
 * once this returns.
 */
public interface CheckNetworkPacketHandler {
    
    /**
     * 用于处理收到的探测信令
     * 
     * @param packet 探测信令包
     * @param clientTag 设备端tag
     * @param serviceTag 应用端tag
     */
    public void processPacket(DatagramPacket packet, short clientTag, short serviceTag);
    
}
