/*
 * Runs a TCP push server. start() launches a daemon thread running ServiceTask, which binds the
 * listen port and calls accept() with a one-second timeout so it can keep re-checking the volatile
 * running flag. Each accepted socket gets its own RCHandler thread. That thread reads one message
 * head, chooses a message class from the head's type code, reads the body, passes the request to
 * the shared PushMessageHandler, writes back any non-null reply and closes the connection. stop()
 * clears the flag, waits for the accept loop to end, then closes the server socket.
 */
package com.hikvision.multiscreen.protocol.server;

import android.util.Log;

import com.hikvision.multiscreen.protocol.message.AccessControlRequsetMessage;
import com.hikvision.multiscreen.protocol.message.AppLaunchMessage;
import com.hikvision.multiscreen.protocol.message.AppListRequestMessage;
import com.hikvision.multiscreen.protocol.message.DefaultRequestMessage;
import com.hikvision.multiscreen.protocol.message.HikInfoRequestMessage;
import com.hikvision.multiscreen.protocol.message.NotifyInputRequestMessage;
import com.hikvision.multiscreen.protocol.message.PlayMediaMessage;
import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.multiscreen.protocol.message.PushMessageHead;
import com.hikvision.multiscreen.protocol.message.SwitchRequestMessage;
import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class PushServer {

	private static final String TAG = "PushServer";

	public static final int DEFAULT_LISTEN_PORT = 8867;

	/**
	 * Accept timeout in milliseconds. It bounds how long accept() blocks before the loop re-reads
	 * mRunning, so a stop request is seen within about a second.
	 */
	public static final int TCP_ACCEPT_TIMEOUT = 1 * 1000;

	/**
	 * Applied to each client socket. If a client stalls mid-message for 2 s, the read throws, and
	 * the catch in run() ends the handler and closes the socket.
	 */
	public static final int TCP_READ_SEND_TIMEOUT = 2 * 1000;

	private int mPushListenPort;

	/**
	 * Volatile because the caller of start()/stop() writes it while the accept thread reads it.
	 */
	private volatile boolean mRunning;

	private Thread mTaskThread;

	private RCHandler mRCHandler = null;

	private ServiceTask mServiceTask = null;

	private ServerSocket mServerSocket;

	private PushMessageHandler mMsgHandler;

	public PushServer(int port) {
		mPushListenPort = port;
	}

	public void setMessageHandler(PushMessageHandler handler){
		mMsgHandler=handler;
	}

	class ServiceTask implements Runnable {

		/**
		 * Closing the server socket also makes any blocked accept() throw.
		 */
		public void destroy(){
			mRunning=false;
			if(mRCHandler!=null){
				mRCHandler.destroy();
				mRCHandler=null;
			}
			if(mServerSocket!=null){
				try {
					mServerSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void run() {
			try {
				mServerSocket = new ServerSocket();
				// Set before bind, because reuse only affects a socket that is not yet bound; it
				// lets a restart rebind the port.
				mServerSocket.setReuseAddress(true);
				mServerSocket.bind(new InetSocketAddress(mPushListenPort));
				mServerSocket.setSoTimeout(TCP_ACCEPT_TIMEOUT);
				Log.i(TAG, "push server start");
			} catch (SocketException e) {
				LogTool.e("Socket Exception.");
				Log.i(TAG, "Socket Exception");
				// Clearing the flag on a bind failure skips the accept loop, so the thread ends at
				// once.
				mRunning = false;
			} catch (IOException e) {
				LogTool.e(e.getMessage());
				Log.i(TAG, "ioe:"+e.toString());
				mRunning = false;
			}
			while (mRunning) {
				Socket socket = null;
				try {
					socket = mServerSocket.accept();
					Log.i(TAG, "accept one:"+(socket==null));
					if (socket == null) {
						continue;
					}
				} catch (Exception e) {
					// Timeouts and errors from a closed socket both arrive here; the loop then
					// re-tests mRunning.
					continue;
				}
				new RCHandler(socket).start();
			}
		}
	}

	public void start() {
		// Creates a thread only when none is alive, so repeated calls while running do nothing.
		if ((mTaskThread == null) || !mTaskThread.isAlive()) {
            mRunning = true;
			mServiceTask = new ServiceTask();
			mTaskThread = new Thread(mServiceTask);
			mTaskThread.setName("ServiceTask");
			mTaskThread.setDaemon(true);
			mTaskThread.start();
		}
	}

	public void stop() {
		if ((mTaskThread != null) && mTaskThread.isAlive()) {
			mRunning = false;
			try {
				// Waits at most 3 s. The one-second accept timeout normally lets the loop exit
				// before the wait runs out.
				mTaskThread.join(3000);
				mTaskThread = null;
				mMsgHandler = null;
				if (mServiceTask != null) {
					mServiceTask.destroy();
					mServiceTask = null;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else{
			// With no live thread, the state is still reset so a later start() begins fresh.
			mRunning = false;
			mTaskThread = null;
			mMsgHandler = null;
		}
	}

	protected class RCHandler extends Thread {
		
		private Socket mSocket;
		private PushMessage request;

		public RCHandler(Socket socket) {
			mSocket = socket;
		}

		public void destroy() {
			if (mSocket != null) {
				try {
					mSocket.close();
					mSocket=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			DataInputStream dis = null;
			DataOutputStream dos = null;
			try {
				mSocket.setSendBufferSize(1024);
				mSocket.setReceiveBufferSize(1024);
				mSocket.setSoTimeout(TCP_READ_SEND_TIMEOUT);
				dis = new DataInputStream(mSocket.getInputStream());
				dos = new DataOutputStream(mSocket.getOutputStream());
				PushMessageHead head = new PushMessageHead();
				// The head must be read first, because its type decides which class reads the
				// body.
				head.readInputMsg(dis);
				int type = head.getType();
				request = null;
				Log.e(TAG, "accept type="+type);
				switch (type) {
					case 770: // app list request
						request = new AppListRequestMessage();
						request.setHead(head);
						request.readBody(dis);
						break;
					case 772: // app launch
						request = new AppLaunchMessage();
						request.setHead(head);
						request.readBody(dis);
						break;
					case 773: // media playback
						request = new PlayMediaMessage();
						request.setHead(head);
						request.readBody(dis);
						break;
					case 1000: // device info request
						request = new HikInfoRequestMessage();
						request.setHead(head);
						request.readBody(dis);
						break;
					case 1002: // switch request
						request = new SwitchRequestMessage();
						request.setHead(head);
						request.readBody(dis);
						break;
					case 1003: // input notification
						request = new NotifyInputRequestMessage();
						request.setHead(head);
						request.readBody(dis);
						// For 1003 the peer address is set after the body is read; for 1004 it is
						// set before.
						if (mSocket.getInetAddress() != null) {
							((NotifyInputRequestMessage) request).deviceIP = mSocket.getInetAddress().getHostAddress();
						}
						break;
					case 1004: // access control request
						request = new AccessControlRequsetMessage();
						if (mSocket.getInetAddress() != null) {
							((AccessControlRequsetMessage) request).askIP = mSocket.getInetAddress().getHostAddress();
						}
						request.setHead(head);
						request.readBody(dis);
						break;
					default:
						Log.e(TAG, "unsuport push :"+head.getType());
						request = new DefaultRequestMessage();
						// For an unknown type the body is not read and the handler sees type 768.
						// For example, an incoming type 999 reaches the handler as 768.
						head.setType(768);
						request.setHead(head);
						break;
				}
				Log.e(TAG, "handler="+(mMsgHandler!=null));
				// After stop() nulls the handler, connections still in progress finish without a
				// reply.
				if (mMsgHandler != null) {
					PushMessage reponse = mMsgHandler.handle(request);
					if (reponse != null){
						reponse.sendOutputMsg(dos);
					}
				}
			}catch (Exception e){
				e.printStackTrace();
				Log.i(TAG, "handle Exception:"+e.toString());
			}finally {
				try {
					if(dis!=null){
						dis.close();
					}
					if(dos!=null){
						dos.close();
					}
					if(mSocket!=null){
						mSocket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
}
