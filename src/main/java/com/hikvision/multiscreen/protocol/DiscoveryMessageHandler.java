/*
 * Contract for handling one received datagram, given whether it came from the local address, and
 * returning a datagram.
 */
package com.hikvision.multiscreen.protocol;

import java.net.DatagramPacket;

public abstract interface DiscoveryMessageHandler {
	public abstract DatagramPacket process(DatagramPacket dpt, boolean fromSelfIP);
}
