package com.hikvision.multiscreen.protocol.remote;

import android.util.Log;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.AppListResponseMessage;
import com.hikvision.multiscreen.protocol.message.DefaultResponseMessage;
import com.hikvision.multiscreen.protocol.message.HikInfoResponseMessage;
import com.hikvision.multiscreen.protocol.message.PlayMediaResponseMessage;
import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.multiscreen.protocol.message.PushMessageHead;
import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * The remote pushing of control device api. This class provides methods to
 * push messages to a device over TCP.
 * 
 */
public class RemotePushing
{
    /**
     * Timeouts are in milliseconds.
     */
    private static final int SOCKET_CONNECT_TIME_OUT = 1000;
    
    private static final int SOCKET_READ_TIME_OUT = 3000;
    
    private DeviceInfo mDeviceInfo;
    
    /**
     * Constructs the RemotePushing object with a DeviceInfo object.
     * 
     * @param deviceInfo the device,the message sends to this device.
     */
    public RemotePushing(DeviceInfo deviceInfo)
    {
        if (deviceInfo == null) {
            LogTool.e("device info is null in remote pushing.");
        } else {
            mDeviceInfo = deviceInfo;
        }
    }
    
    /**
     * Holds no connection between calls, so there is nothing to release.
     */
    public void destroy() { }
    
    /**
     * Pushes a message to device.
     * @param msg message sends to device
     * @return response from device, or null if the connection fails
     * @throws IOException no device info, or cannot get input or output stream
     * @throws UnknownHostException declared for callers
     */
    public PushMessage pushing(PushMessage msg)
            throws UnknownHostException, IOException
    {
        // A null device is reported only when pushing, not when the object is built.
        if (mDeviceInfo == null)
        	throw  new IOException("mDeviceInfo null");
        Log.i("PushServer","push type="+msg.getHead().getType());
        String servIp = mDeviceInfo.getDeviceIP();
        Socket socket = new Socket();
        SocketAddress remoteAddr = new InetSocketAddress(servIp, mDeviceInfo
                .getService("pushserver").getServicePort());
        // Set before connecting so that reading the response head and body gives up after 3
        // seconds.
        socket.setSoTimeout(SOCKET_READ_TIME_OUT);
        try {
            // A failed connect is not thrown. The socket is closed and null is returned. Failures
            // after connecting propagate as IOException.
            socket.connect(remoteAddr, SOCKET_CONNECT_TIME_OUT);
        }catch(Exception e)
        {
        	socket.close();
        	Log.e("PushServer","e="+e.toString());
        	return null;
        }
        Log.e("PushServer","push message end");
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Each call uses its own connection: write one request, flush, read one response, close.
        msg.sendOutputMsg(out);
        out.flush();
        PushMessageHead outHead = new PushMessageHead();
        // The head must be read first because its type chooses the body class.
        outHead.readInputMsg(in);
        PushMessage outMessage = null;
        // Response body type depends on the type in the response head
        switch (outHead.getType()) {
            case 771: {
                AppListResponseMessage appListMessage = new AppListResponseMessage();
                appListMessage.setHead(outHead);
                appListMessage.readBody(in);
                outMessage = appListMessage;
                break;
            }
            case 1010: {
                PlayMediaResponseMessage playMediaMessage = new PlayMediaResponseMessage();
                playMediaMessage.setHead(outHead);
                playMediaMessage.readBody(in);
                outMessage = playMediaMessage;
                break;
            }
            case 1001: {
            	HikInfoResponseMessage hikInfoMessage = new HikInfoResponseMessage();
            	hikInfoMessage.setHead(outHead);
            	hikInfoMessage.readBody(in);
            	outMessage = hikInfoMessage;
            	break;
            }
            // Unknown types are still read with a default body. Unlike the other cases, no head is
            // set on it here.
            default: {
            	DefaultResponseMessage defaultMessage = new DefaultResponseMessage();
            	defaultMessage.readBody(in);
            	outMessage = defaultMessage;
            	break;
            }
        }
        out.close();
        in.close();
        socket.close();
        return outMessage;
    }
}
