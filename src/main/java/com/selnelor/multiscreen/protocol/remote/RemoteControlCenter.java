package com.selnelor.multiscreen.protocol.remote;

import com.selnelor.multiscreen.protocol.DeviceDiscovery;
import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.CheckNetworkRequest;
import com.hikvision.multiscreen.protocol.remote.KeepAliveCallBack;
import com.hikvision.multiscreen.protocol.remote.RemoteAppList;
import com.hikvision.multiscreen.protocol.remote.RemoteKeyboard;
import com.hikvision.multiscreen.protocol.remote.RemoteMedia;
import com.hikvision.multiscreen.protocol.remote.RemoteMouse;
import com.hikvision.multiscreen.protocol.remote.RemoteSensor;
import com.hikvision.multiscreen.protocol.remote.RemoteTouch;
import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @remarks This class implements the remote control center operation
 */
public class RemoteControlCenter {

	private final static int TCP_CONNECT_TIMEOUT = 1000; // 1000ms
	private final static long DEFAULT_KEEP_ALIVE_PERIOD = 3000; // 3s
	private final static int DEFAULT_MAX_KEEP_ALIVE_SIGNAL = 4; // default times
	private final static int KEEP_ALIVE_WARNING_SIGNAL = 2;
	private final static long KEEP_ALIVE_PACKET_PERIOD = 200; // 200ms
	private final static int KEEP_ALIVE_RECEIVE_TIMEOUT = 500; // 500ms
	private final static int UDP_BUFFER_SIZE = 6;

	private DeviceInfo mDevice = null;
	private RemoteKeyboard mKeyboard = null;
	private RemoteTouch mTouch = null;
	private RemoteMouse mMouse = null;
	private RemoteSensor mSensor = null;
	private RemoteMedia mRemoteMedia = null;
	private RemoteAppList mRemoteApp = null;

	private InetAddress mServerIP = null;
	private CheckNetworkRequest checkNetworkRequest = null;
	private UpdateKeepAliveSignalThread mConnectionStatusThread = null;
	private boolean mIsRunning = false;
	private KeepAliveCallBack mKeepAlive = null;

	private Timer mCheckNetworkTimer = null;
	private CheckNetworkTask mCheckNetworkTask = null;

	private boolean isFirstCheckNetwork = true;

	private DatagramSocket mKeepAliveSocket = null;
	private DatagramPacket checkNetworkPacket = null;
	private int mSignalIntensity = DEFAULT_MAX_KEEP_ALIVE_SIGNAL;
	private int mMaxSignalIntensity = DEFAULT_MAX_KEEP_ALIVE_SIGNAL;

	private short mServerTag = 1;
	private short mClientTag = 1;

	private long keepAlivePeriod = DEFAULT_KEEP_ALIVE_PERIOD;

	/**
	 * @remarks Constructor of remote control center entity
	 * @param device
	 *            The peer device entity
	 */
	public RemoteControlCenter(DeviceInfo device) {
		this.mDevice = device;
		try {
			this.mServerIP = InetAddress.getByName(device.getDeviceIP());
		} catch (UnknownHostException e) {
			LogTool.e("Unknown Host Exception.");
		}
		mDeviceDiscoverybyIP = new DeviceDiscovery();
		mDeviceDiscoverybyIP.setTCPConnectTimeout(TCP_CONNECT_TIMEOUT);
	}

	/**
	 * @remarks Get the IP address of the peer device
	 * @return The IP address
	 */
	public String getDeviceIP() {
		return this.mDevice.getDeviceIP();
	}

	/**
	 * @remarks Get the remote keyboard instance
	 * @return The remote keyboard instance
	 */
	public RemoteKeyboard getRemoteKeyboard() {
		if (mKeyboard == null)
			mKeyboard = new RemoteKeyboard(mDevice);
		return mKeyboard;
	}

	/**
	 * @remarks Get the remote touch instance
	 * @return The remote touch instance
	 */
	public RemoteTouch getRemoteTouch() {
		if (mTouch == null)
			mTouch = new RemoteTouch(mDevice);
		return mTouch;
	}

	/**
	 * @remarks Get the remote mouse instance
	 * @return The remote mouse instance
	 */
	public RemoteMouse getRemoteMouse() {
		if (mMouse == null)
			mMouse = new RemoteMouse(mDevice);
		return mMouse;
	}

	/**
	 * @remarks Get the remote sensor instance
	 * @return The remote sensor instance
	 */
	public RemoteSensor getRemoteSensor() {
		if (null == mSensor)
			mSensor = new RemoteSensor(mDevice);

		return mSensor;
	}

	/**
	 * @remarks Destroy the remote sensor instance
	 */
	public void destroySensor() {
		if (null != mSensor) {
			mSensor.destroy();
			mSensor = null;
		}
	}

	/**
	 * @remarks Get the remote application control instance
	 * @return The remote application instance
	 */
	public RemoteAppList getRemoteAppControl() {
		if (mRemoteApp == null)
			mRemoteApp = new RemoteAppList(mDevice);
		return this.mRemoteApp;
	}

	/**
	 * @remarks Get the remote media instance
	 * @return The remote media instance
	 */
	public RemoteMedia getRemoteMedia() {
		if (mRemoteMedia == null) {
			mRemoteMedia = new RemoteMedia(mDevice);
		}
		return mRemoteMedia;
	}

	public boolean getCheckNetworkServiceStatus() {
		return mDevice.getService("checknetwork") != null;
	}

	/**
	 * @remarks Set the server tag to check the keep alive response
	 * @param tag
	 *            The server tag value
	 */
	public void setServerTag(short tag) {
		mServerTag = tag;
	}

	/**
	 * @remarks Get the server tag value
	 * @return The server tag value
	 */
	public short getServerTag() {
		return mServerTag;
	}

	/**
	 * @remarks Set the client tag to check the keep alive response
	 * @param tag
	 *            The client tag value
	 */
	public void setClientTag(short tag) {
		mClientTag = tag;
	}

	/**
	 * @remarks Get the client tag value
	 * @return The client tag value
	 */
	public short getClientTag() {
		return mClientTag;
	}

	/**
	 * @remarks Set the client's keep alive period
	 * @param period
	 *            The time of the period in unit of millisecond
	 */
	public void setKeepAlivePeriod(long period) {
		// Clamped to at least 1000 ms. It is read only when the timer is created, so a new value
		// applies only after destroy() and the next remoteKeepAliveToHost().
		if (period > 1000)
			keepAlivePeriod = period;
		else
			keepAlivePeriod = 1000;
	}

	/**
	 * @remarks Set the keep alive signal intensity
	 * @param signal
	 *            The keep alive signal intensity
	 */
	private void setSignalIntensity(int signal) {
		// Keeps only values strictly between the warning level and the max; any other value resets
		// to the max. With max 4, only 3 is kept.
		if (signal > KEEP_ALIVE_WARNING_SIGNAL && signal < mMaxSignalIntensity)
			mSignalIntensity = signal;
		else
			mSignalIntensity = mMaxSignalIntensity;

	}

	/**
	 * @remarks Get the keep alive signal intensity
	 * @return The keep alive signal intensity
	 */
	public int getSignalIntensity() {
		return mSignalIntensity;
	}

	/**
	 * @remarks Set the max signal intensity
	 * @param maxSignal
	 *            The max keep alive signal intensity
	 */
	public void setMaxSignalIntensity(int maxSignal) {
		// The floor of 3 keeps the max above the warning level of 2, so a countdown from the max
		// always passes through the warning.
		mMaxSignalIntensity = maxSignal < 3 ? 3 : maxSignal;
	}

	/**
	 * @remarks Get the max keep alive signal intensity
	 * @return The max keep alive signal intensity
	 */
	public int getMaxSignalIntensity() {
		return mMaxSignalIntensity;
	}

	/**
	 * @remarks Make a remote keep alive callback
	 */
	public void remoteKeepAliveToHost(KeepAliveCallBack callback) {

		// Refills the countdown. The socket, timer and receiver are created only when absent, so
		// repeated calls reuse them.
		mKeepAlive = callback;
		setSignalIntensity(mMaxSignalIntensity);

		if (mKeepAliveSocket == null) {
			try {
				mKeepAliveSocket = new DatagramSocket();
				mKeepAliveSocket.setSoTimeout(KEEP_ALIVE_RECEIVE_TIMEOUT);
			} catch (SocketException e) {
				LogTool.e("socket of keeping alive receiver create failed.");
				LogTool.e(e.getMessage());
			}
		}

		// Requires the device to offer the "checknetwork" service (see
		// getCheckNetworkServiceStatus). The client tag and period are captured here.
		if (mCheckNetworkTimer == null) {
			checkNetworkRequest = new CheckNetworkRequest(mClientTag,
					0);
			checkNetworkPacket = new DatagramPacket(
					checkNetworkRequest.getData(), // return 6 bytes
					checkNetworkRequest.getData().length, mServerIP, mDevice
							.getService("checknetwork")
							.getServicePort());
			mCheckNetworkTask = new CheckNetworkTask();
			mCheckNetworkTimer = new Timer();
			// The first run fires at once, then repeats every keepAlivePeriod.
			mCheckNetworkTimer.schedule(mCheckNetworkTask, 0, keepAlivePeriod);
		}

		if (mConnectionStatusThread == null
				|| !mConnectionStatusThread.isAlive()) {
			mIsRunning = true;
			mConnectionStatusThread = new UpdateKeepAliveSignalThread();
			mConnectionStatusThread.start();
		}
	}

	/**
	 * @remarks Check whether the remote keep alive is stopped
	 */
	public boolean isDestroyed() {

		// True when either half has stopped. CheckNetworkTask also clears the timer after a failed
		// reconnection.
		return mCheckNetworkTimer == null || mConnectionStatusThread == null;
	}

	/**
	 * @remarks Stop the remote keep alive callback
	 */
	public void destroy() {

		if (mConnectionStatusThread != null) {
			// The receiver checks this flag after each receive. The join waits only 200 ms while a
			// receive can block up to 500 ms, so closing the socket below is what ends a blocked
			// receive.
			mIsRunning = false;
			try {
				mConnectionStatusThread.join(KEEP_ALIVE_PACKET_PERIOD);
			} catch (InterruptedException e) {
				LogTool.e("interrupted exception.");
			} finally {
				mConnectionStatusThread = null;
			}
		}

		if (mCheckNetworkTimer != null) {
			mCheckNetworkTimer.cancel();
			mCheckNetworkTimer = null;
		}

		if (checkNetworkRequest != null)
			checkNetworkRequest = null;

		if (mKeepAliveSocket != null) {
			mKeepAliveSocket.close();
			mKeepAliveSocket = null;
		}

		if (mTouch != null) {
			mTouch.destroy();
			mTouch = null;
		}

		if (mMouse != null) {
			mMouse.destroy();
			mMouse = null;
		}

		if (mKeyboard != null) {
			mKeyboard.destroy();
			mKeyboard = null;
		}

		destroySensor();

		if (mRemoteMedia != null) {
			mRemoteMedia.destroy();
			mRemoteMedia = null;
		}

		if (mRemoteApp != null) {
			mRemoteApp.destroy();
			mRemoteApp = null;
		}

	}

	/**
	 * @remarks Send the check network packet several times
	 */
	private void sendCheckNetworkPacket() {

		// The packet is null before the first remoteKeepAliveToHost, and the request is null after
		// destroy().
		if (checkNetworkPacket == null || checkNetworkRequest == null) {
			LogTool.e("check network packet is null or keep alive is stoped!");
			return;
		}

		checkNetworkPacket.setData(checkNetworkRequest.getData());

		// Up to four packets 200 ms apart, about 800 ms per round, which fits inside the 1000 ms
		// minimum period. Stops early once mIsRunning is cleared.
		for (int i = 1; (i < 5) && mIsRunning
				&& checkNetworkPacket != null; i++) {
			if (mKeepAliveSocket == null) {
				LogTool.e("KeepAliveSocket is null.");
				return;
			} else if (mKeepAliveSocket.isClosed()) {
				LogTool.e("KeepAliveSocket is closed.");
				return;
			}

			try {
				mKeepAliveSocket.send(checkNetworkPacket);
			} catch (IOException e) {
				LogTool.e("IO exception while sending the packet.");
			}

			try {
				Thread.sleep(KEEP_ALIVE_PACKET_PERIOD);
			} catch (InterruptedException e) {
				LogTool.e("Interrupted exception.");
			}
		}

	}

	/**
	 * Field initializers run before the constructor body, so this null does not overwrite the
	 * instance created there.
	 */
	private DeviceDiscovery mDeviceDiscoverybyIP = null;

	/**
	 * Probes the device over TCP with a 1000 ms timeout; success refills the countdown.
	 */
	private boolean Reconnection() {

		boolean isReconnectSuccess = true;

		DeviceInfo serverDevice = mDeviceDiscoverybyIP.postRequest(mDevice
				.getDeviceIP());

		if (serverDevice == null) {
			isReconnectSuccess = false;
		} else {
			setSignalIntensity(mMaxSignalIntensity);
		}

		return isReconnectSuccess;
	}

	/**
	 * The first run only sends. Each later run sends and lowers the countdown by one, and any
	 * matching reply refills it. With max 4 and no replies, runs 2 to 5 count from 4 down to 0,
	 * run 4 raises the warning at 2, and run 6 tries to reconnect, about 15 s after the first run
	 * with the default 3 s period.
	 */
	class CheckNetworkTask extends TimerTask {
		public void run() {
			if (isFirstCheckNetwork) {
				isFirstCheckNetwork = false;
				sendCheckNetworkPacket();
			} else {
				if(mSignalIntensity>0){
				sendCheckNetworkPacket();
				}
				if (mSignalIntensity <= 0) {
					if (Reconnection()) {
						LogTool.i("keep alive reconnection success!");
					} else {
						LogTool.e("keep alive failed!");
						// Cancelling from inside the task stops further runs. The receiver thread
						// keeps running until destroy().
						if (mCheckNetworkTimer != null) {
							mCheckNetworkTimer.cancel();
							mCheckNetworkTimer = null;
						}

						if (mKeepAlive != null) {
							// false reports a lost connection; true below reports a weak one.
							mKeepAlive.handleConnectResult(false);
						}
					}

				} else
					 if (mSignalIntensity == KEEP_ALIVE_WARNING_SIGNAL) {
					// warn the caller that the connection is getting weak
					if (null != mKeepAlive)
						mKeepAlive.handleConnectResult(true);

					 }

				if (mSignalIntensity > 0) {
					mSignalIntensity--;
				}
			}
		}
	}

	protected class UpdateKeepAliveSignalThread extends Thread {

		public void run() {
			byte[] buf = new byte[UDP_BUFFER_SIZE]; // return 6 bytes
			DatagramPacket packet = new DatagramPacket(buf, buf.length);

			CheckNetworkRequest reply = new CheckNetworkRequest();
			
			while (mIsRunning) {

				// receive shrinks the length to the last datagram, so it is reset to the full 6
				// bytes each time.
				packet.setLength(UDP_BUFFER_SIZE);
				try {
					mKeepAliveSocket.receive(packet);
				} catch (IOException e) {
					// Reached on the 500 ms receive timeout, which lets the loop recheck
					// mIsRunning; a closed socket also lands here.
					continue;
				}

				reply = reply
						.getCheckNetworkRequestfromBytes(packet.getData());
				
				if (reply == null)
					continue;

				// Only replies carrying the server tag refill the countdown; others are ignored.
				if (reply.getTag() == mServerTag)
					mSignalIntensity = mMaxSignalIntensity;
			}
		}
	}
}
