/*
 * Serves and queries device service information over TCP. On the serving side, a daemon thread
 * binds the discovery port (8820 unless changed) and accepts connections. Each accepted socket
 * gets a RequestHandler thread that lets the shared mDeviceServiceMessage process it. On the
 * querying side, getDeviceService connects to another device's port and fills a new DeviceInfo
 * through a DeviceServiceMessage built around it. The listen port, the mRunning flag, the server
 * socket and the message object are shared by both sides and by every thread. A port change only
 * takes effect for a bind or connect made after it.
 */
package com.hikvision.multiscreen.protocol;

import android.content.Context;

import com.hikvision.multiscreen.protocol.message.DeviceServiceMessage;
import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceServiceDiscovery {
    /**
     * Connect timeout in milliseconds for getDeviceService.
     */
    public static final int DEFAULT_TCP_CONNECT_TIMEOUT = 1500;
    
	private static final int SERVICE_DISCOVERY_LISTEN_PORT = 8820;
	private static final int MESSAGE_BUFFER_SIZE           = 1024;
	
	/**
	 * Read when the server thread binds and when getDeviceService connects, so it must be set
	 * before startServiceDiscoveryServer to change the served port.
	 */
	private int 		   		   mServiceDiscoveryListenPort = SERVICE_DISCOVERY_LISTEN_PORT;
	private ServerSocket   		   mServerSocket               = null;
	private DeviceServiceOnSTBRunnable mServiceTask = null;
	/**
	 * Holds only the most recently accepted handler, because each accept overwrites it.
	 */
	private RequestHandler 		   mRCHandler       = null;
	private Thread 		   		   mTaskThread      = null;
	private boolean  			   mRunning         = false;
	/**
	 * Created only by the four-argument constructor or by getDeviceService, and read by every
	 * RequestHandler at run time.
	 */
	private DeviceServiceMessage   mDeviceServiceMessage = null;
	private int                    mTCPConnectTimeout = DEFAULT_TCP_CONNECT_TIMEOUT;

	public DeviceServiceDiscovery(int tcpTimeout) {
		mTCPConnectTimeout = tcpTimeout;
	}

	public DeviceServiceDiscovery(String name, String versionCode, int timeout, Context context) {
	    // The local IP may be null when no non-loopback IPv4 address is found.
	    mDeviceServiceMessage = new DeviceServiceMessage(getLocalIpAddress(), name, versionCode, context);
		mTCPConnectTimeout = timeout;
	}
	
	public String getServicesXML() {
		return mDeviceServiceMessage.getServicesXML();
	}
	
	/**
	 * False before start, after stop, and once the server thread has ended, for example after a
	 * failed bind.
	 */
	public boolean isAliveServer() {
		boolean alive = false;
		if((null != mTaskThread) && mTaskThread.isAlive()) {
			alive = true;
		}
		
		return alive;
	}

	/**
	 * Does nothing while a server thread is alive, so repeated calls never open a second listener.
	 * As a daemon thread it does not keep the process running.
	 */
	public void startServiceDiscoveryServer() {
		if((null == mTaskThread) || !mTaskThread.isAlive()) {
			mRunning = true;
			mServiceTask = new DeviceServiceOnSTBRunnable();
			mTaskThread = new Thread(mServiceTask);
			
            mTaskThread.setName("DeviceServiceDiscoveryServiceTask");
            mTaskThread.setDaemon(true);
	        mTaskThread.start();
		}
	}
	
	/**
	 * Clears the flag, then waits up to 3000 ms. With the 2000 ms accept timeout the loop normally
	 * sees the flag within that wait. destroy then closes the latest handler's socket and the
	 * server socket.
	 */
	public void stopDiscoverServer() {
		mRunning = false;
		
		if(null != mTaskThread) {
			try {
				// If the wait runs out, closing the server socket in destroy makes the pending
				// accept throw, and the loop then exits on the cleared flag.
				mTaskThread.join(3000);
			} catch (InterruptedException e) { LogTool.e(e.getMessage()); }
		}

        if(null != mServiceTask) {
            mServiceTask.destroy();
            mServiceTask = null;
        }

		mTaskThread = null;
	}

	public void setServiceDiscoveryPort(int port) {
		this.mServiceDiscoveryListenPort = port;
	}

    public void setDeviceName(String name) {
            mDeviceServiceMessage.setDeviceName(name);
    }
    
    public void setTCPConnectTimeOut(int timeout) {
    	mTCPConnectTimeout = timeout;
    }

    public String getDeviceName() {
		return mDeviceServiceMessage.getDeviceName();
	}
	
    /**
     * Connects to serverIp on the discovery port, exchanges the service message and returns the
     * filled DeviceInfo. Returns null on any connect, option or exchange failure. It replaces
     * mDeviceServiceMessage, which running request handlers use.
     */
    public DeviceInfo getDeviceService(String serverIp) {
        // The device carries serverIp from the start; the exchange fills in its remaining fields.
        DeviceInfo device = new DeviceInfo(serverIp);
        Socket client = null;

		try {
			client = new Socket();
			SocketAddress serverAddr = new InetSocketAddress(serverIp, mServiceDiscoveryListenPort);
			// Waits at most mTCPConnectTimeout ms, 1500 by default; a timeout arrives as an
			// IOException and yields null.
			client.connect(serverAddr, mTCPConnectTimeout);
		} catch (UnknownHostException e) {
            LogTool.e(e.getMessage());
            return null;
		} catch (IOException e) {
            LogTool.e(e.getMessage());
            return null;
		}

        try {
            client.setSendBufferSize(MESSAGE_BUFFER_SIZE);
            client.setReceiveBufferSize(MESSAGE_BUFFER_SIZE);
            // Each read in the exchange waits at most 2000 ms, and a timeout surfaces as an
            // IOException below.
            client.setSoTimeout(2000);
        } catch (SocketException e1) {
            e1.printStackTrace();
            return null;
        }

        // The message wraps this device, so the exchange writes into the object returned at the
        // end. The assignment also changes which message later RequestHandlers use.
        mDeviceServiceMessage = new DeviceServiceMessage(device);
        try {
            mDeviceServiceMessage.updateDeviceByPostRequest(client);
        } catch (IOException e) {
            LogTool.e(e.getMessage());
            // The socket is closed before returning null so a failed exchange does not leave it
            // open.
            try {
                client.close();
            } catch (IOException e2) {
                LogTool.e("socket close exception.");
            }
            return null;
        }

        try {
            client.close();
        } catch (IOException e) {
            LogTool.e("socket close exception.");
        }

		return device;
	}
	
    /**
     * Scans interfaces and their addresses in enumeration order and returns the first non-loopback
     * IPv4 address; IPv6 addresses are skipped. It returns null when none is found or when listing
     * interfaces fails.
     */
    private String getLocalIpAddress() {
        String wantIP = null;
        
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(ip)) {
                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            LogTool.e(ex.getMessage());
            return null;
        }

        return wantIP;
    }

	/**
	 * Server loop run on mTaskThread. It binds once, then accepts until mRunning is false.
	 */
	class DeviceServiceOnSTBRunnable implements Runnable {
		/**
		 * The accept timeout is twice this value, 2000 ms, which bounds how long the loop takes to
		 * notice mRunning turning false.
		 */
		private static final int TCP_ACCEPT_TIMEOUT = 1000;
		
		public DeviceServiceOnSTBRunnable() {
		}

		@Override
		public void run() {
			try {
				mServerSocket = new ServerSocket();
				// Lets the port be bound again soon after an earlier server socket on it was
				// closed.
				mServerSocket.setReuseAddress(true);
				mServerSocket.bind(new InetSocketAddress(mServiceDiscoveryListenPort));
			    mServerSocket.setSoTimeout(TCP_ACCEPT_TIMEOUT*2);
			} catch (SocketException e) {
			    LogTool.e("Socket Exception");
			    e.printStackTrace();
			    mRunning = false;
			} catch (IOException e) {
                LogTool.e(e.getMessage());
                mRunning = false;
			}

			while (mRunning) {
				try {
					// Timeouts and I/O errors are swallowed, so the loop keeps serving until
					// mRunning is false (also cleared above when binding fails).
					Socket socket = mServerSocket.accept();
					if(null == socket) continue;
					
					// Each connection is processed on its own thread, so a slow client does not
					// hold up accept.
					mRCHandler = new RequestHandler(socket);
					mRCHandler.start();
                } catch (SocketTimeoutException timeoutException) {
                } catch (IOException e) {
                }
			}
		}

		/**
		 * The flag is cleared first so the loop exits when closing the server socket makes accept
		 * throw.
		 */
		public void destroy() {
            mRunning = false;

            if (null != mRCHandler) {
				mRCHandler.destroy();
				mRCHandler = null;
			}

			if(null != mServerSocket) {
				try {
					mServerSocket.close();
				} catch (IOException e) {
				    LogTool.e(e.getMessage());
				}
			}
		}
	}

	/**
	 * Per-connection worker: it sets buffer sizes on its socket and lets the message object handle
	 * the exchange.
	 */
	protected class RequestHandler extends Thread {
		private Socket mSocket = null;

		public RequestHandler(Socket socket) {
			super();
			this.mSocket = socket;
		}

		@Override
		public void run() {
			if (null != mSocket) {
				try {
					mSocket.setSendBufferSize(MESSAGE_BUFFER_SIZE);
					mSocket.setReceiveBufferSize(MESSAGE_BUFFER_SIZE);

					// Uses whatever message object the field holds when this thread runs.
					mDeviceServiceMessage.process(mSocket);
				} catch (SocketException e) {
                    LogTool.e(e.getMessage());
				} catch (IOException e) {
                    LogTool.e(e.getMessage());
				}
			}
		}

		/**
		 * If close throws, mSocket keeps its reference; otherwise a later run sees null and does
		 * nothing.
		 */
		public void destroy() {
			if (null != mSocket) {
				try {
					mSocket.close();
					mSocket = null;
				} catch (IOException e) {
				    LogTool.e(e.getMessage());
				}
			}
		}
	}
}
