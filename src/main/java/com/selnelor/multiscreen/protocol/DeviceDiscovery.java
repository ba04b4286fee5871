/*
 * Finds devices on the local network over UDP multicast, and answers such searches when this host
 * acts as a device. The UDP postRequest opens a socket, starts a DeviceDiscoveryReceiver thread
 * that clears the device list and collects replies until the receive timeout, then sends the
 * request five times 100 ms apart. A DiscoveryServerThread, started through
 * restartDiscoveryServer, listens on a group and port and sends back whatever reply the message
 * handler builds. Both threads pass each packet to mMessageHandler, whose boolean flag picks the
 * answering or the collecting branch. New devices go into mDevices, and listeners get start,
 * new-device and stop events on separate daemon threads.
 */
package com.selnelor.multiscreen.protocol;

import com.hikvision.multiscreen.protocol.DeviceDiscoveryListener;
import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.ServiceInfo;
import com.hikvision.multiscreen.protocol.message.MulticastMessage;
import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceDiscovery {
	/**
	 * Request bodies the answering side recognises. MSG_FOR_IP is also echoed as the body of its
	 * own reply, which is how the collecting side tells an IP reply from a service-list reply.
	 */
	private static final String MSG_FOR_IP = "getDeviceIp";
	private static final String MSG_FOR_SERVICES = "getServices";

	/**
	 * Milliseconds stopDiscoverServer waits for the server thread after clearing its running flag.
	 * The thread's 1000 ms socket timeout lets it see the flag within about that time.
	 */
	private static final long MAX_JOIN_TIME_TO_WAIT = 2000;

	/**
	 * Number of times each UDP request is sent, 100 ms apart, so a device has several chances to
	 * receive one.
	 */
	private static final int REQUEST_DEVICE_DISCOVERY_TIMES = 5;
	
	private static final String DEVICE_DISCOVERY_RECEIVER_THREAD_NAME = "DeviceDiscoveryReceiverThread";

	private static int DEFAULT_TCP_CONNECT_TIMEOUT = 1000;
	/**
	 * Total milliseconds a receiver keeps collecting replies, counted from the start of its
	 * thread.
	 */
	private static int DEFAULT_RECEIVE_TIMEOUT = 3000;

	/**
	 * Holds only the receiver started by the latest UDP postRequest; an earlier one keeps running
	 * until its own timeout ends it.
	 */
	private Thread mReceiverThread = null;

	private int mReceivePacketTimeout = DEFAULT_RECEIVE_TIMEOUT;

	private int mTCPConnectTimeout = DEFAULT_TCP_CONNECT_TIMEOUT;

	private DiscoveryServerThread mDiscoveryServerThread = null;

	/**
	 * Supplies the service list XML and the device name used in replies, and handles the TCP query
	 * path.
	 */
	private DeviceServiceDiscovery deviceServiceDiscovery = null;

	/**
	 * Serves only as the lock that every SafeNotifier run takes, so listener calls made from
	 * separate notify threads never overlap.
	 */
	private SafeNotifier mNotifier = new SafeNotifier();

	/**
	 * Body of each getServices reply. It stays empty unless the named constructor filled it.
	 */
	private String mServiceInfoXML = "";

	private LinkedList<DeviceDiscoveryListener> mListeners = null;
	/**
	 * Copy-on-write list, so getDeviceList and addDevice can iterate it while the receiver thread
	 * adds to it.
	 */
	private List<DeviceInfo> mDevices = null;

	/**
	 * Default handler. Packets from any address of this host are dropped first, so this host
	 * neither answers nor lists its own packets.
	 */
	private DiscoveryMessageHandler mMessageHandler = new DiscoveryMessageHandler() {
		@Override
		public DatagramPacket process(DatagramPacket packet, boolean isCallBySTB) {

			if (isLocalIpAddress(packet.getAddress()) == true) {
				return null;
			}

			byte[] data = packet.getData();

			InetAddress addr = packet.getAddress();
			int port = packet.getPort();

			MulticastMessage msg = null;

			try {
				msg = MulticastMessage.fromByteArray(data);
				// True on the server thread, where only requests get answered. False on the
				// receiver, where only responses are used.
				if (isCallBySTB == true) {
					if (msg.mType == MulticastMessage.TYPE_REQUEST) {
						if (msg.mBody != null) {
							String cmd = new String(msg.mBody, "UTF-8");
							if (cmd.equals(MSG_FOR_SERVICES)) {
								// The reply copies the request id so the asker can match it, and
								// carries the service list XML as its body.
								MulticastMessage response = new MulticastMessage();

								response.mRequestId = msg.mRequestId;
								response.mType = MulticastMessage.TYPE_RESPONSE;
								response.mReserve = 0;
								response.mBody = mServiceInfoXML.getBytes("UTF-8");

								byte[] buf = response.getBytes();

								return new DatagramPacket(buf, buf.length, addr, port);
							} else if (cmd.equals(MSG_FOR_IP)) {

								// The IP reply echoes the command and adds this device's name. The
								// asker takes the device IP from the packet's source address.
								MulticastMessage response = new MulticastMessage();

								response.mRequestId = msg.mRequestId;
								response.mType = MulticastMessage.TYPE_RESPONSE;
								response.mReserve = 0;
								response.mBody = MSG_FOR_IP.getBytes("UTF-8");
								response.mDeviceName = getDeviceName();
								byte[] buf = response.getBytes();

								return new DatagramPacket(buf, buf.length, addr, port);
							}
						}
					}
				} else {//for device discovery
					// A reply whose body is getDeviceIp gives a device named from the header, or
					// "STB" if the header has none. Any other body is read as service XML.
					if (msg.mType == MulticastMessage.TYPE_RESPONSE) {
						String cmd = new String(msg.mBody, "UTF-8");
						if (cmd.equals(MSG_FOR_IP)) {
							DeviceInfo info = new DeviceInfo(packet.getAddress().getHostAddress());
							if (msg.mDeviceName != null) {
								info.setDeviceName(msg.mDeviceName);
							} else {
								info.setDeviceName("STB");
							}
							addDevice(info);

						} else {
							if (msg.mBody == null) {
								return null;
							}

							String xml = new String(msg.mBody, "UTF-8");

							DeviceInfo info = new DeviceInfo(packet.getAddress().getHostAddress());
							getDeviceInfoFromXML(info, xml);
							addDevice(info);
						}
					}
				}
			} catch (IOException e) {
				LogTool.e(e.getMessage());
			}

			return null;
		}

		// Fills info from Service elements in the XML. A parse error is logged and keeps whatever
		// was filled before it.
		private void getDeviceInfoFromXML(final DeviceInfo info, String xml) {
			SAXParserFactory factory = SAXParserFactory.newInstance();

			// Do not resolve external entities from received XML.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				LogTool.e(e.getMessage());
			} catch (SAXException e) {
				LogTool.e(e.getMessage());
			}

			try {
				SAXParser parser = factory.newSAXParser();

				ByteArrayInputStream sIn = new ByteArrayInputStream(xml.getBytes());

				DefaultHandler dh = new DefaultHandler() {
					@Override
					public void characters(char[] ch, int start, int length) throws SAXException {
						super.characters(ch, start, length);
					}

					@Override
					public void endDocument() throws SAXException {
						super.endDocument();
					}

					@Override
					public void endElement(String uri, String localName, String qName) throws SAXException {
						super.endElement(uri, localName, qName);
					}

					@Override
					public void startElement(String uri, String localName, String qName,
							Attributes attributes) throws SAXException {
						super.startElement(uri, localName, qName, attributes);
						// Example: name="tv" with port="-1" sets the device name to tv;
						// name="play" with port="8080" adds service play on 8080.
						if (qName.equals("Service")) {
							String name = attributes.getValue("name");
							String port = attributes.getValue("port");
							try {
								// Parsed only as a test. A missing port attribute gives null,
								// which parseInt rejects with NumberFormatException, so the
								// element is skipped.
								Integer.parseInt(port);
							} catch (NumberFormatException e) {
								return;
							}

							// A port of -1 marks an entry that names the device rather than a
							// service. An entry with a missing or non-numeric port is skipped.
							if (Integer.parseInt(port) != -1) {
								ServiceInfo sInfo = new ServiceInfo();
								sInfo.setServiceName(name);
								sInfo.setServicePort(Integer.parseInt(port));
								info.addService(name, sInfo);
							} else {
								info.setDeviceName(name);
							}
						}
					}
				};

				parser.parse(sIn, dh);

			} catch (ParserConfigurationException e) {
				LogTool.e(e.getMessage());
			} catch (SAXException e) {
				LogTool.e(e.getMessage());
			} catch (IllegalArgumentException e) {
				LogTool.e(e.getMessage());
			} catch (IOException e) {
				LogTool.e(e.getMessage());
			}
		}

		// Checks every address of every interface of this host. If the interfaces can't be listed,
		// the packet counts as remote.
		private boolean isLocalIpAddress(InetAddress ip) {
			try {
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

				while (en.hasMoreElements()) {
					NetworkInterface intf = en.nextElement();
					Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
					while (enumIpAddr.hasMoreElements()) {

						if (enumIpAddr.nextElement().equals(ip)) {
							return true;
						}
					}
				}
			} catch (SocketException e) {
				LogTool.e(e.getMessage());
			}
			return false;
		}
	};

	/**
	 * With no name given, mServiceInfoXML stays empty, so getServices replies carry an empty body.
	 */
	public DeviceDiscovery() {

		mListeners = new LinkedList<DeviceDiscoveryListener>();
		mDevices = new CopyOnWriteArrayList<DeviceInfo>();

		if (deviceServiceDiscovery == null) {
			deviceServiceDiscovery = new DeviceServiceDiscovery(mTCPConnectTimeout);
		}
	}

	/**
	 * The service XML is read once here. setDeviceName does not change this stored copy.
	 */
	public DeviceDiscovery(String deviceName) {

		mListeners = new LinkedList<DeviceDiscoveryListener>();
		mDevices = new CopyOnWriteArrayList<DeviceInfo>();
		if (deviceServiceDiscovery == null) {
			deviceServiceDiscovery = new DeviceServiceDiscovery(deviceName, mTCPConnectTimeout);
		}
		
		mServiceInfoXML = deviceServiceDiscovery.getServicesXML();
	}

	/**
	 * Milliseconds. The receiver loop reads this field on each pass.
	 */
	public void setReceiveTimeout(int timeout) {
		mReceivePacketTimeout = timeout;
	}

	public void setTCPConnectTimeout(int timeout) {
		mTCPConnectTimeout = timeout;
	}

	// use udp
	public void postRequest(InetAddress group, int port, MulticastMessage msg)
			throws IOException {
		
		// The socket is bound to the port it sends to, so replies sent back to the source port
		// arrive on it. The receiver thread takes ownership and closes it when it finishes.
		MulticastSocket socket = new MulticastSocket(port);

		byte[] data = msg.getBytes();

		DatagramPacket packet = new DatagramPacket(data, data.length, group,
				port);
		// The group is joined only for a multicast address. Any other address is sent to directly.
		if (group.isMulticastAddress()) {
			socket.joinGroup(group);
		}

		socket.setLoopbackMode(true);

		// The receiver starts before the first send, so early replies are not missed.
		mReceiverThread = new Thread(new DeviceDiscoveryReceiver(socket));
		mReceiverThread.setName(DEVICE_DISCOVERY_RECEIVER_THREAD_NAME);
		mReceiverThread.setDaemon(true);
		mReceiverThread.start();

		for (int i = 0; i < REQUEST_DEVICE_DISCOVERY_TIMES; i++) {
			socket.send(packet);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				LogTool.e(e.getMessage());
			}
		}
	}
	
	//use tcp
	public DeviceInfo postRequest(String serverIp) {
		// TCP query to one known address, handled entirely by DeviceServiceDiscovery.
		return deviceServiceDiscovery.getDeviceService(serverIp);
	}

	private void notifyListeners(int event) {

		SafeNotifier notifier = new SafeNotifier();
		notifier.setEvent(event);

		// Each event runs on its own daemon thread with its own notifier, so listeners are never
		// called on the receiving thread and no event is overwritten by the next.
		Thread t = new Thread(notifier);

		// Every notify thread is named after the SafeNotifier class.
		t.setName(mNotifier.getClass().toString());
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Adding the same listener twice makes it hear each event twice.
	 */
	public void addListerner(DeviceDiscoveryListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(DeviceDiscoveryListener listener) {
		mListeners.remove(listener);
	}

	public void setMessageHandler(DiscoveryMessageHandler handler) {
		mMessageHandler = handler;
	}

	/**
	 * Stops any running server first so the port is not bound twice, then starts the multicast
	 * listener and the TCP service server.
	 */
	public void restartDiscoveryServer(InetAddress group, int port) {
		stopDiscoverServer();

		startDiscoveryServer(group, port);
	}

	private void startDiscoveryServer(InetAddress group, int port) {
		mDiscoveryServerThread = new DiscoveryServerThread(group, port);
		mDiscoveryServerThread.setName("DiscoveryServerThread");
		mDiscoveryServerThread.setDaemon(true);
		mDiscoveryServerThread.start();
		
		deviceServiceDiscovery.startServiceDiscoveryServer();
	}

	/**
	 * Clears the running flag, waits up to 2000 ms, then leaves the group and closes the socket.
	 * The multicast part does nothing for a server that was never started.
	 */
	public void stopDiscoverServer() {
		if (mDiscoveryServerThread != null && mDiscoveryServerThread.isAlive()) {
			mDiscoveryServerThread.setRunnable(false);
			try {
				mDiscoveryServerThread.join(MAX_JOIN_TIME_TO_WAIT);
			} catch (InterruptedException e) {
				LogTool.e(e.getMessage());
			}
			mDiscoveryServerThread.destroy();
		}
		if (deviceServiceDiscovery.isAliveServer() == true) {
			LogTool.d("close device service discovery thread.");
			deviceServiceDiscovery.stopDiscoverServer();
		}
	}

	/**
	 * Returns a snapshot. Later discoveries don't appear in it, and changes to it don't reach
	 * mDevices.
	 */
	public ArrayList<DeviceInfo> getDeviceList() {
		ArrayList<DeviceInfo> devList = new ArrayList<DeviceInfo>();

		Iterator<DeviceInfo> iter = mDevices.iterator();

		while (iter.hasNext()) {
			devList.add(iter.next());
		}

		return devList;
	}

	/**
	 * Matches by IP string only. A second reply from the same host is dropped with no event, even
	 * if it has a different name or service list, so two replies from one host give one device and
	 * one EVENT_NEW_DEVICE.
	 */
	private void addDevice(DeviceInfo dev) {
		boolean notExist = true;

		Iterator<DeviceInfo> iter = mDevices.iterator();

		while (iter.hasNext()) {

			DeviceInfo di = iter.next();
			if (di.getDeviceIP().equals(dev.getDeviceIP()) == true) {
				return;
			}
		}

		if (notExist) {
			mDevices.add(dev);

			// device found
			notifyListeners(DeviceDiscoveryListener.EVENT_NEW_DEVICE);
		}
	}

	public void setDeviceName(String name) {
		if(deviceServiceDiscovery != null){
			deviceServiceDiscovery.setDeviceName(name);
		}
	}
	
	public String getDeviceName(){
		return deviceServiceDiscovery != null ? deviceServiceDiscovery.getDeviceName() : "";
	}

	class DeviceDiscoveryReceiver implements Runnable {
		private static final boolean IS_CALLED_BY_STB = false;
		private static final int READ_TIMEOUT = 1000;

		private MulticastSocket mSocket = null;

		public DeviceDiscoveryReceiver(MulticastSocket socket) {
			mSocket = socket;
		}

		@Override
		public void run() {
			// Each run starts from an empty list, so getDeviceList shows only the devices from the
			// latest search.
			mDevices.clear();

			// discovery begins
			notifyListeners(DeviceDiscoveryListener.EVENT_START_DISCOVERY);

			// Elapsed time is counted from here. Each receive waits up to 1000 ms, so with the
			// 3000 ms default and no replies, timeouts at about 1000, 2000 and 3000 ms end the
			// loop at the third. The check for at least zero ends it if the clock moves backwards.
			long startTime = System.currentTimeMillis();

			try {
				long durationTime = 0;
				mSocket.setSoTimeout(READ_TIMEOUT);
				byte[] buf = new byte[2048];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);

				while (durationTime < mReceivePacketTimeout
						&& durationTime >= 0) {
					// receive shrinks the length to the last packet's size. Without this reset,
					// the next packet would be cut to that size.
					packet.setLength(buf.length);
					try {
						mSocket.receive(packet);
					} catch (IOException e) {
						// which is caused by receive timeout
						durationTime = System.currentTimeMillis() - startTime;
						continue;
					}

					// Reply packets built here are discarded, because the collecting branch only
					// records devices.
					mMessageHandler.process(packet, IS_CALLED_BY_STB);

					durationTime = System.currentTimeMillis() - startTime;
				}
			} catch (SocketException e) {
				LogTool.e(e.getMessage());
			} finally {
				// The socket is closed and the stop event sent even if setSoTimeout threw.
				mSocket.close();
				// discovery ends
				notifyListeners(DeviceDiscoveryListener.EVENT_STOP_DISCOVERY);
			}

		}
	}

	protected class DiscoveryServerThread extends Thread {
		private static final boolean IS_CALLED_BY_STB = true;
		private static final int SOCKET_READ_TIMEOUT = 1000;

		/**
		 * Cleared by stopDiscoverServer from another thread. The loop checks it after each packet
		 * or each 1000 ms timeout.
		 */
		private boolean mIsRunning = true;
		private InetAddress mGroup = null;
		private int mPort = 0;
		private MulticastSocket mSocket = null;
		private DatagramPacket response = null;

		public DiscoveryServerThread(InetAddress group, int port) {
			mGroup = group;
			mPort = port;
		}

		@Override
		public void run() {

			// If opening or joining fails, the error is logged and the thread ends without
			// answering anything.
			try {
				mSocket = new MulticastSocket(mPort);
				if (mGroup.isMulticastAddress()) {
					mSocket.joinGroup(mGroup);
				}
				mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
				mSocket.setLoopbackMode(true);
			} catch (IOException e) {
				LogTool.e(e.getMessage());
				return;
			}

			byte[] buf = new byte[2048];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);

			while (mIsRunning) {

				packet.setLength(buf.length);

				try {
					mSocket.receive(packet);
				} catch (InterruptedIOException e) {
					// Timeouts just loop back to check the running flag.
					continue;
				} catch (IOException e) {
					continue;
				}

				// The reply goes to the sender's address and port. The handler returns null for
				// this host's own packets, for responses and for unknown commands.
				response = mMessageHandler.process(packet, IS_CALLED_BY_STB);
				if (response != null) {
					try {
						mSocket.send(response);
					} catch (IOException e) {

					}
				}
			}
		}

		/**
		 * Leaving the group is tried even for an address that was never joined; any error is only
		 * logged before the socket closes.
		 */
		public void destroy() {
			if (mSocket != null) {
				try {
					mSocket.leaveGroup(mGroup);
				} catch (IOException e) {
					LogTool.e(e.getMessage());
				}
				mSocket.close();
			}
		}

		public void setRunnable(boolean enable) {
			mIsRunning = enable;
		}
	}

	/**
	 * One Runnable per notification. Each run holds mNotifier's lock, so events reach listeners
	 * one at a time.
	 */
	private class SafeNotifier implements Runnable {
		private int mEvent;
		private Object mSyncObj = new Object();

		/**
		 * Set before the thread starts, so run reads the event it was created for.
		 */
		public void setEvent(int event) {
			synchronized (mSyncObj) {
				mEvent = event;
			}
		}

		@Override
		public void run() {

			// The shared lock means a slow listener delays every later event, and events from
			// different threads reach listeners in whatever order the threads get the lock.
			synchronized (mNotifier) {
				Iterator<DeviceDiscoveryListener> iter = mListeners.iterator();

				while (iter.hasNext()) {
					DeviceDiscoveryListener listener = iter.next();
					listener.notify(mEvent);
				}
			}

		}
	}

}
