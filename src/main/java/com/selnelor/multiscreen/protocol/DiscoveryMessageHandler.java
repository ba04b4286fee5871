/*
 * Callback that takes a received datagram plus a loopback flag and returns a datagram.
 */
package com.selnelor.multiscreen.protocol;

import java.net.DatagramPacket;

public interface DiscoveryMessageHandler {
    public abstract DatagramPacket process(DatagramPacket packet, boolean isLoopback);
}
