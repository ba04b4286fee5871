/*
 * Runs both sides of a TCP service-discovery exchange. As a server, startServiceDiscoveryServer
 * starts a daemon thread whose runnable binds a ServerSocket on mPort and hands each accepted
 * connection to a new RequestHandler thread, which lets the shared DeviceServiceMessage answer it
 * with this device's service XML. As a client, getDeviceService connects to another host's mPort,
 * sends a request through a fresh DeviceServiceMessage and returns the DeviceInfo filled from the
 * reply, or null when connecting, setting socket options or the exchange fails. The mRunning flag,
 * mServerSocket, mDeviceServiceMessage and the latest mRCHandler are outer fields shared between
 * the caller's thread and the server threads; stopDiscoverServer clears the flag, waits for the
 * thread, then closes the sockets.
 */
package com.selnelor.multiscreen.protocol;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.DeviceServiceMessage;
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
     * Applied as both the send and receive buffer size on client sockets and on each accepted
     * connection.
     */
    private static final int MESSAGE_BUFFER_SIZE = 1024;
    public static final int DEFAULT_TCP_CONNECT_TIMEOUT = 1000;
    /**
     * Port used by both the server bind and client connects unless setServiceDiscoveryPort changes
     * it.
     */
    private static final int SERVICE_DISCOVERY_LISTEN_PORT = 8820; 
    
    private int mPort = SERVICE_DISCOVERY_LISTEN_PORT;
    
    private ServerSocket mServerSocket = null;
    private DeviceServiceOnSTBRunnable mServiceTask = null;
    /**
     * Holds only the most recently accepted handler, because each accept overwrites it; destroy
     * reaches only that one.
     */
    private RequestHandler mRCHandler = null;
    
    private Thread mTaskThread = null;
    /**
     * Set true just before the server thread starts and cleared by stopDiscoverServer or by a
     * failed bind; the accept loop checks it after every accept or accept timeout.
     */
    private boolean mRunning = false;	    //thread task running flag
    
    /**
     * RequestHandler reads whatever instance this field holds when it runs, and getDeviceService
     * replaces it with a new client-side instance, so both paths share it.
     */
    private DeviceServiceMessage mDeviceServiceMessage = null;
    
    private int mTCPConnectTimeout = DEFAULT_TCP_CONNECT_TIMEOUT;
    
    /**
     * Leaves mDeviceServiceMessage null; getDeviceService creates its own, while the name and XML
     * accessors need an instance to exist first.
     */
    public DeviceServiceDiscovery(int timeout){
    	this.mTCPConnectTimeout = timeout;
    }
    
    /**
     * The message's IP comes from getLocalIpAddress and may be null; the service XML is built from
     * deviceName at this point.
     */
    public DeviceServiceDiscovery(String deviceName, int timeout){
        this.mDeviceServiceMessage = new DeviceServiceMessage(getLocalIpAddress(), deviceName);
        this.mTCPConnectTimeout = timeout;
    }
    
    public String getServicesXML(){
    	return mDeviceServiceMessage.getServicesXML();
    }
    
    /**
     * False before the first start, after stopDiscoverServer nulls the thread, and once the accept
     * loop has exited.
     */
    public boolean isAliveServer(){
    	boolean isAlive = false;
    	if(mTaskThread != null){
    		isAlive = mTaskThread.isAlive();
    	}
    	return isAlive;
    }
       
    /**
     * A new thread is made only when none exists or the previous one has finished; mRunning is set
     * before start so the loop does not exit on its first check. Daemon status keeps the thread
     * from holding the JVM open.
     */
    public void startServiceDiscoveryServer(){
		if((mTaskThread == null) || (!mTaskThread.isAlive())){
			mRunning = true;
			mServiceTask = new DeviceServiceOnSTBRunnable();
			mTaskThread = new Thread(mServiceTask);
			mTaskThread.setName("DeviceServiceDiscoveryServiceTask");
			mTaskThread.setDaemon(true);
			mTaskThread.start();
		}
    }

    /**
     * The flag is cleared first so the accept loop notices within its one-second accept timeout;
     * join waits at most 3000 ms, then destroy closes the latest handler socket and the server
     * socket, which makes a pending accept throw and return to the flag check.
     */
    public void stopDiscoverServer(){
        mRunning = false;
        
        if (mTaskThread != null){
            try {
            	mTaskThread.join(3000);
            } catch (InterruptedException e) {
            	LogTool.e(e.getMessage());
            }
        }
        
        if (mServiceTask != null){
        	mServiceTask.destroy();
        	mServiceTask = null;
        }
        
        mTaskThread = null;
    }
    
    /**
     * Read when the server thread binds and when getDeviceService connects, so a change does not
     * move a server that is already bound.
     */
    public void setServiceDiscoveryPort(int port){
    	this.mPort = port;
    }
    
    public void setDeviceName(String deviceName){
    	mDeviceServiceMessage.setDeviceName(deviceName);
    }
    
    public void setTCPConnectTimeOut(int millisecond){
    	this.mTCPConnectTimeout = millisecond;
    }
    
    public String getDeviceName(){
    	return mDeviceServiceMessage.getDeviceName();
    }
    
    /**
     * Each failure path logs and returns null; the returned DeviceInfo carries the IP passed in
     * plus whatever services and name the reply's XML supplied.
     */
    public DeviceInfo getDeviceService(String ipAddress){
        /**********************************************************
         * TCP Request             |C |TCP               |C |       
         * -------------------->   |  |   Connect        |  |         
         *                         |  |<-------------->  |  |     
         *                         |  |                  |  |
         *                         |  | ---> Request     |  |
         *                         |  |                  |  | 
         *                         |  |<--- Response     |  |
         *                         |  |       |          |  |
         *                         |  |       |          |  |
         *                         |  |<-----          --                
         *                         --                     
         **********************************************************/    
    	DeviceInfo deviceInfo = new DeviceInfo(ipAddress);
    	
    	  /* TCP connect */
        Socket socket;
		try {
			socket = new Socket();
			SocketAddress remoteAddr = new InetSocketAddress(ipAddress, mPort);
			// Waits at most mTCPConnectTimeout milliseconds; UnknownHostException is a subclass of
			// IOException, so it must be caught first to get its own branch.
			socket.connect(remoteAddr, mTCPConnectTimeout);
		} catch (UnknownHostException e) {
			LogTool.e(e.getMessage());
			return null;
		} catch (IOException e) {
			LogTool.e(e.getMessage());
			return null;
		}
        
        try {
				socket.setSendBufferSize(MESSAGE_BUFFER_SIZE);
				socket.setReceiveBufferSize(MESSAGE_BUFFER_SIZE);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return null;
		}
        
        // Overwrites the shared field, so a running server's later handlers answer with this
        // client-side instance, whose service XML is empty.
        mDeviceServiceMessage = new DeviceServiceMessage(deviceInfo);
        try {
        	// Writes a 20-byte request with an empty body, then reads the reply and parses its XML
        	// into deviceInfo.
        	mDeviceServiceMessage.updateDeviceByPostRequest(socket);
		} catch (IOException e) {
			LogTool.e(e.getMessage());
			try{
				socket.close();
			} catch (IOException e2){
				LogTool.e("socket close exception.");
			}
			return null;
		}
		
		// XML parse errors are logged inside the message class, not thrown, so deviceInfo is
		// returned here even when the reply could not be parsed.
		try{
			socket.close();
		} catch (IOException e){
			LogTool.e("socket close exception.");
		}
		
		return deviceInfo;
    }
    
    /**
     * Walks interfaces and their addresses in enumeration order and returns the first address that
     * is not loopback and whose text form is IPv4, skipping IPv6; null when none exists or
     * enumeration throws.
     */
    private String getLocalIpAddress() {
    	String ipaddress = null;
    	
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
			.getNetworkInterfaces();en.hasMoreElements();) 
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
				.getInetAddresses();enumIpAddr.hasMoreElements();) 
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) 
					{
						String iface = inetAddress.getHostAddress();
						if (InetAddressUtils.isIPv4Address(iface)) 
						{
							ipaddress = iface;
							return ipaddress;
						}
					}
				}
			}
		}
		catch (SocketException ex) 
		{
			LogTool.e(ex.getMessage());
		}
		
		return null;
	}
    
    /**
     * Serves one accepted connection on its own thread: one message in, one reply out.
     */
    protected class RequestHandler extends Thread{        		
        private Socket mSocket = null;
       
        public RequestHandler(Socket socket){
        	this.mSocket = socket;
        }
             
        
		/**
		 * Socket option and exchange failures are logged and end the thread; process closes the
		 * streams, which closes the socket.
		 */
		public void run(){
            if (mSocket == null){
                return;
            }
            
            try {              	
            	mSocket.setSendBufferSize(MESSAGE_BUFFER_SIZE);
            	mSocket.setReceiveBufferSize(MESSAGE_BUFFER_SIZE);
				mDeviceServiceMessage.process(mSocket);
			} catch (SocketException e) {
				LogTool.e(e.getMessage());
			} catch (IOException e) {
				LogTool.e(e.getMessage());
			}
		}
				
		/**
		 * Called from another thread by the runnable's destroy; closing the socket makes a read
		 * blocked in process fail, which run then logs.
		 */
		public void destroy(){
            if (mSocket != null){
            	try {
            		mSocket.close();
            		mSocket = null;
                } catch (IOException e) {
                	LogTool.e(e.getMessage());
                }
            }
		}
    }
    
    class DeviceServiceOnSTBRunnable implements Runnable{
		/**
		 * Milliseconds accept blocks before timing out, which bounds how long the loop takes to
		 * see mRunning cleared.
		 */
		private static final int TCP_ACCEPT_TIMEOUT = 1000;
		
		public void run(){					
            try {
                // setReuseAddress comes before bind so a port still held by a recently closed
                // socket can be bound again; any setup failure clears mRunning so the loop below
                // is skipped.
                mServerSocket = new ServerSocket();
                mServerSocket.setReuseAddress(true);
                mServerSocket.bind(new InetSocketAddress(mPort));
                mServerSocket.setSoTimeout(TCP_ACCEPT_TIMEOUT);
            } catch (SocketException e) {
            	LogTool.e("Socket Exception.");
                e.printStackTrace();
                mRunning = false;
            } catch (IOException e) {
            	LogTool.e(e.getMessage());
                mRunning = false;
            }
            
            while (mRunning) {
				Socket socket = null;
				
	            try {
	                // An idle server times out here every TCP_ACCEPT_TIMEOUT ms; that and any
	                // other IOException, including the one from a closed server socket, go back to
	                // the flag check.
	                socket = mServerSocket.accept();
	                if(socket == null){
	                	continue;
	                }
				} catch (SocketTimeoutException e) {
					continue;
				} catch (IOException e) {		
					continue;
				}
	          
				// One new thread per connection; earlier handlers keep running but are no longer
				// referenced here.
				mRCHandler = new RequestHandler(socket);
				mRCHandler.start();
			}
		}
		
		/**
		 * Clears the flag as well, so destroy alone also ends the loop.
		 */
		public void destroy(){
			mRunning = false;
            
            if (mRCHandler != null){
            	mRCHandler.destroy();
            	mRCHandler = null;
            }
            
            if (mServerSocket != null){
                try {
                	mServerSocket.close();
                } catch (IOException e) {
                	LogTool.e(e.getMessage());
                }
            }
		}
    }
}
