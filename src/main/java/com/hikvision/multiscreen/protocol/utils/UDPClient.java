/*
 * Sends a Request's getBytes output as one datagram through a socket the caller owns; this class
 * never opens or closes it.
 */
package com.hikvision.multiscreen.protocol.utils;

import com.hikvision.multiscreen.protocol.message.Request;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends one request as one datagram. Failures are logged, never thrown.
 */
public class UDPClient {

	public static void send(DatagramSocket socket, String ip, int port, Request request) {
		if (socket == null) {
			LogTool.e("udp socket is null, request dropped.");
			return;
		}
		try {
			byte[] data = request.getBytes();
			// getByName may look up a host name; a lookup failure is an IOException and is logged
			// like a send failure.
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
		} catch (IOException e) {
			LogTool.e(e.getMessage());
		}
	}
}
