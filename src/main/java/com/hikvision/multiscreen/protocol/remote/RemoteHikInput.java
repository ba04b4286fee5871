/*
 * Sends touch events carrying two finger positions to the device's vinput service over UDP. Each
 * sendHikInputEvent call builds a HikTouchRequest from a press state and two coordinate pairs,
 * then hands it to UDPClient with the socket opened in the constructor. RemoteControlCenter builds
 * a new instance on each request for one, and calls destory when replacing it or shutting down.
 */
package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.HikTouchRequest;
import com.hikvision.multiscreen.protocol.utils.UDPClient;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * 触摸事件，用于传递触摸事件.
 * 
 *
 * 每次发送两个触摸点的坐标
 */
public class RemoteHikInput {

	private static final String TAG = "RemoteHikInput";

	/**
	 * Press-state codes passed as pressState to sendHikInputEvent.
	 */
	public static final int HIKTOUCH_UP = 0;

	public static final int HIKTOUCH_DOWN = 1;

	public static final int HIKTOUCH_MOVE = 2;

	public static final int HIKTOUCH_DEFAULT = 3;

	private DeviceInfo device;

	/**
	 * 用于发送的底层socket.
	 */
	private DatagramSocket socket = null;

	/**
	 * 构造函数.
	 * 
	 * @param dev
	 *            目标设备信息.
	 * 
	 */
	public RemoteHikInput(DeviceInfo dev) {
		device = dev;
		try {
			// If this fails, the stack trace is printed and the socket stays null.
			socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 销毁对象.
	 */
	protected void destory() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	public void sendHikInputEvent(int pressState, int finger1X, int finger1Y,
			int finger2X, int finger2Y) {
		HikTouchRequest request = new HikTouchRequest();
		request.setFingerInfo(pressState, finger1X, finger1Y, finger2X,
				finger2Y);
		// With no device, the event is dropped without notice.
		if (device != null) {
			UDPClient.send(socket,
					device.getDeviceIP(), device.getService("vinput")
							.getServicePort(), request);
		}

	}
}
