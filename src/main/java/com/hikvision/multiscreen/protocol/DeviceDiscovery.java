/*
 * Finds devices on the local network over UDP multicast and answers the same kind of request from
 * other devices. askDevices sends a getDeviceIp request five times through a new multicast socket.
 * A daemon receiver thread then reads replies until the receive timeout and turns each one into a
 * DeviceInfo through the shared message handler. A discovery server thread listens on a group and
 * port and uses that same handler to answer getServices and getDeviceIp requests. Found devices
 * sit in a copy-on-write list keyed by sender IP, and listeners learn of start, new-device and
 * stop events on separate daemon threads.
 */
package com.hikvision.multiscreen.protocol;

import android.content.Context;
import android.hikvision.sysmanage.HikFirmWareManage;
import android.os.Build;
import android.util.Log;

import com.hikvision.multiscreen.protocol.message.MulticastMessage;
import com.hikvision.multiscreen.protocol.utils.LogTool;
import com.hikvision.multiserverjar.R;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceDiscovery {
    private static final String DEVICE_DISCOVERY_RECEIVER_THREAD_NAME = "DeviceDiscoveryReceiverThread";
    // milliseconds
    private static final long MAX_JOIN_TIME_TO_WAIT = 2000;
    /**
     * The send loop in postRequest sends the request packet this many times with a 100 ms pause
     * after each, so it lasts about 500 ms.
     */
    private static final int REQUEST_DEVICE_DISCOVERY_TIMES = 5;
    private static int DEFAULT_TCP_CONNECT_TIMEOUT = 1000;
    /**
     * How long, in milliseconds, the receiver thread keeps reading replies. Each read blocks for
     * up to 1000 ms, so the loop can end up to about a second after this value.
     */
    private static int DEFAULT_RECEIVE_TIMEOUT = 3 * 1000;
    /**
     * Request body that the server answers with the services XML from the service discovery
     * object.
     */
    private static final String MSG_FOR_SERVICES = "getServices";
    /**
     * Request body that askDevices sends and the server answers with the product type and a
     * name/model/serial string.
     */
    private static final String MSG_FOR_IP = "getDeviceIp";

    private Thread mReceiverThread = null;
    /**
     * A running receiver thread reads this again on every loop check, so setReceiveTimeout also
     * changes a search that is already in progress.
     */
    private int mReceivePacketTimeout = DEFAULT_RECEIVE_TIMEOUT;
    /**
     * Passed to DeviceServiceDiscovery only when the constructor runs, so setTCPConnectTimeout
     * changes only this field and does not reach the existing service discovery object.
     */
    private int mTCPConnectTimeout = DEFAULT_TCP_CONNECT_TIMEOUT;
    private DiscoveryServerThread mDiscoveryServerThread = null;
    private DeviceServiceDiscovery mDeviceServiceDiscovery = null;

    /**
     * Never run as a task itself; every SafeNotifier locks on it so that deliveries happen one at
     * a time, and its class name is used for the notifier thread names.
     */
    private SafeNotifier mNotifier = new SafeNotifier();

    /**
     * Created on the first getDeviceIp request the server handles, and then reused for the product
     * type and serial number.
     */
    private HikFirmWareManage firm = null;
    private Context context = null;

    /**
     * Sent as the middle part of the name/model/serial string in getDeviceIp replies.
     */
    private String productVersion = Build.MODEL;
    private String serial = null;
    
    /**
     * Builds the service discovery object with the default TCP timeout. The context stays null.
     */
    public DeviceDiscovery() {
        mDeviceServiceDiscovery = new DeviceServiceDiscovery(mTCPConnectTimeout);
    }

    /**
     * Hands the device name, version code, TCP timeout and context to the service discovery
     * object, which handles the TCP side.
     */
    public DeviceDiscovery(String deviceName, String versionCode,Context context) {
        this.context = context;
        if (mDeviceServiceDiscovery == null) {
            mDeviceServiceDiscovery = new DeviceServiceDiscovery(deviceName, versionCode, mTCPConnectTimeout,context);
        }
    }

    public void setReceiveTimeout(int timeout) {
        mReceivePacketTimeout = timeout;
    }

    public void setTCPConnectTimeout(int timeout) {
        mTCPConnectTimeout = timeout;
    }

    // use UDP
    public void askDevices(String multiGroupAddress, int multiPort) throws IOException,
            UnknownHostException {
        // Results from the last search are cleared here, and the receiver thread clears them again
        // when it starts.
        if (mDevices != null)
            mDevices.clear();

        MulticastMessage message = new MulticastMessage();
        // The request carries id 0, type request and reserve 0. The body is the UTF-8 bytes of
        // getDeviceIp; UTF-8 is a charset every JVM must support, so the empty catch is not
        // reached.
        message.mRequestId = 0L;
        message.mType = MulticastMessage.TYPE_REQUEST;
        message.mReserve = 0;
        try {
            message.mBody = MSG_FOR_IP.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Accepts a host name or an address literal and throws UnknownHostException when it cannot
        // be resolved.
        InetAddress multInternetAddress = InetAddress.getByName(multiGroupAddress);
        postRequest(multInternetAddress, multiPort, message);
    }

    private void postRequest(InetAddress discoveryMultiGroup, int discoveryMultiport,
            MulticastMessage msg) throws IOException {

        // The socket binds to the discovery port itself, so the request goes out with that port as
        // its source. Responders reply to the packet's source address and port, which brings their
        // replies back to this socket.
        MulticastSocket socket = new MulticastSocket(discoveryMultiport);
        byte[] data = msg.getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, discoveryMultiGroup,
                discoveryMultiport);

        // Joins the group only for a multicast address; any other address is sent to directly.
        if (discoveryMultiGroup.isMulticastAddress())
            socket.joinGroup(discoveryMultiGroup);
        // Passing true asks the socket to turn off local loopback of its own multicast packets.
        // The handler also drops packets that come from local addresses.
        socket.setLoopbackMode(true);

        // The receiver thread starts before the first send, so it is already reading when replies
        // to the first packet arrive. It owns the socket and closes it when its time window ends.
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

    // use TCP
    public DeviceInfo postRequest(String serverIp) {
        return mDeviceServiceDiscovery.getDeviceService(serverIp);
    }

    /**
     * Each event starts its own daemon thread with its own notifier, so listeners never run on the
     * caller's or receiver's thread and no event is overwritten by the next.
     */
    private void notifyListeners(int event) {
        SafeNotifier notifier = new SafeNotifier();
        notifier.setEvent(event);
        Thread t = new Thread(notifier);
        // Each event thread is daemon, so a pending notification does not keep the process alive.
        t.setName(mNotifier.getClass().toString());
        t.setDaemon(true);
        t.start();
    }

    public void addListerner(DeviceDiscoveryListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(DeviceDiscoveryListener listener) {
        mListeners.remove(listener);
    }

    // 用户可以绑定不同的数据处理器
    public void setMessageHandler(DiscoveryMessageHandler handler) {
        // The receiver and server threads read this field for every packet, so a thread that is
        // already running uses the new handler from its next packet on.
        mMessageHandler = handler;
    }

    public void restartDiscoveryServer(InetAddress group, int port) {
        // Stops any running UDP and TCP servers before starting new ones. This is the only public
        // path that starts them.
        stopDiscoverServer();
        startDiscoveryServer(group, port);
    }

    private LinkedList<DeviceDiscoveryListener> mListeners = new LinkedList<DeviceDiscoveryListener>();
    /**
     * A copy-on-write list lets the receiver thread add devices while getDeviceList or addDevice
     * iterate, and each iteration works on a snapshot.
     */
    private List<DeviceInfo> mDevices = new CopyOnWriteArrayList<DeviceInfo>();
    /**
     * isCallBySTB true means the packet reached the server thread as a request to answer. False
     * means it is a reply to askDevices. The handler returns the packet to send back, or null.
     */
    private DiscoveryMessageHandler mMessageHandler = new DiscoveryMessageHandler() {

        @Override
        public DatagramPacket process(DatagramPacket packet, boolean isCallBySTB) {
            // Dropping packets from any local address keeps the device from answering or listing
            // itself.
            if (isLocalIpAddress(packet.getAddress())) { // only accept packet
                // from remote
                return null;
            }
            Log.e("Mult","rec discovery request");
            DatagramPacket response = null;
            byte[] data = packet.getData();
            InetAddress addr = packet.getAddress();
            int port = packet.getPort();

            Log.e("Mult", " data " + data + " addr " + addr + " port " + port + " isCallBySTB "
                    + isCallBySTB);

            try {
                // A parse failure surfaces as IOException, which is only logged, so null is
                // returned.
                MulticastMessage msg = MulticastMessage.fromByteArray(data);
                Log.e("Mult", " msg.mType " + msg.mType);
                if (isCallBySTB) {
                    if (msg.mType == MulticastMessage.TYPE_REQUEST && msg.mBody != null) {
                        String cmd = new String(msg.mBody, "UTF-8");
                        Log.e("Mult", "msg.mType === TYPE_REQUEST");
                        if (cmd.equals(MSG_FOR_SERVICES)) {
                            Log.e("Mult", " cmd === MSG_FOR_SERVICES");
                            MulticastMessage replyMessage = new MulticastMessage();
                            replyMessage.mRequestId = msg.mRequestId;
                            replyMessage.mType = MulticastMessage.TYPE_RESPONSE;
                            replyMessage.mReserve = 0;
                            // The services XML is sent as the reply body, with the request id
                            // copied so the asker can match the reply.
                            replyMessage.mBody = mDeviceServiceDiscovery.getServicesXML().getBytes(
                                    "UTF-8");
                            byte[] buf = replyMessage.getBytes();
                            response = new DatagramPacket(buf, buf.length, addr, port);
                        } else if (cmd.equals(MSG_FOR_IP)) {
                            Log.e("Mult", " cmd === MSG_FOR_IP");
                            MulticastMessage replyMessage = new MulticastMessage();
                            replyMessage.mRequestId = msg.mRequestId;
                            replyMessage.mType = MulticastMessage.TYPE_RESPONSE;
                            replyMessage.mReserve = 0;
                            if (firm == null)
                                firm = new HikFirmWareManage();
                            replyMessage.mBody = firm.readProductType().getBytes("UTF-8");
                            // Builds "name/model/serial", which the reply branch below splits on
                            // the first and last slash.
                            replyMessage.mDeviceName = getDeviceName() + "/"
                                    + productVersion + "/"+firm.readSerialNum();
                            byte[] buf = replyMessage.getBytes();
                            response = new DatagramPacket(buf, buf.length, addr, port);
                        }
                    }
                } else {
                    if (msg.mType == MulticastMessage.TYPE_RESPONSE) {
                        Log.e("Mult", "receive msg.mType === TYPE_RESPONSE");
                        // Each device is identified by the sender's IP; addDevice ignores a second
                        // reply from the same IP.
                        DeviceInfo dev = new DeviceInfo(packet.getAddress().getHostAddress());
                        String type=null;
                        String pVersion=new String();
                        // The body carries the responder's product type; an empty string is stored
                        // when there is none.
                        if (msg.mBody != null) {
                            type = new String(msg.mBody, "UTF-8");
                            dev.setDeviceType(type);
                        } else {
                            dev.setDeviceType("");
                        }
                        if(msg.mDeviceName != null){
                            Log.e("Mult","receive msg.mDeviceName === "+msg.mDeviceName);
                            // Example "Hall/DS-1/ABCDEF0123456" gives name "Hall", model "DS-1"
                            // and serial "EF0123456", its last nine characters.
                            if(msg.mDeviceName.contains("/")){
                                String nameModelSerial=msg.mDeviceName;
                                Log.e("Mult", "str == "+nameModelSerial+"  "+msg.mDeviceName);
                                // The name is the text before the first slash.
                                String name=nameModelSerial.substring(0, nameModelSerial.indexOf("/"));
                                Log.e("Mult", "receive name "+name);
                                if(name != null){
                                    dev.setDeviceName(name);
                                }else{
                                    if(type!=null){
                                        if(type.contains("R1")){
                                            dev.setDeviceName("R1");
                                        }else if(type.contains("R2")){
                                        }  
                                    }
                                }
                                nameModelSerial=msg.mDeviceName;
                                int firstSlash = nameModelSerial.indexOf("/");
                                int lastSlash = nameModelSerial.lastIndexOf("/");
                                // With only one slash, as in "Hall/123", both indexes match, so
                                // the model becomes "" while the serial is "123".
                                pVersion = firstSlash < lastSlash ? nameModelSerial.substring(firstSlash + 1, lastSlash) : "";
                                Log.e("Mult", "receive pv "+pVersion);
                                if(pVersion != null){
                                    dev.setProductVersion(pVersion);
                                }else{
                                    if(type!=null){
                                        if(type.contains("R1")){
                                            dev.setDeviceName("R1");
                                        }else if(type.contains("R2")){
                                        }  
                                    }
                                }
                                nameModelSerial=msg.mDeviceName;
                                // The serial is the text after the last slash.
                                String num=nameModelSerial.substring(nameModelSerial.lastIndexOf("/")+1,nameModelSerial.length());
                                Log.e("Mult", "receive num "+num);
                				// Only the last nine characters of a longer serial are kept.
                				if (num.length() > 9) {
                					num = num.substring(num.length() - 9);
                				}
                                if(num != null){
                                    dev.setDeviceSerialNum(num);
                                }else{
                                    dev.setDeviceSerialNum("");
                                }
                            }else{
                                // Without a slash the whole string becomes the name, and the model
                                // and serial stay unset.
                                dev.setDeviceName(msg.mDeviceName);
                            }
                        }
                        addDevice(dev);
                    }
                }
            } catch (IOException e) {
                LogTool.e(e.getMessage());
            }
            
            return response;
        }

        // Compares the packet source with every address of every network interface. If the
        // interfaces cannot be listed, the source counts as remote.
        private boolean isLocalIpAddress(InetAddress ip) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                        .hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                            .hasMoreElements();) {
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

    public ArrayList<DeviceInfo> getDeviceList() {
        // Copies into a new ArrayList, so callers can change the result without touching the
        // shared list.
        ArrayList<DeviceInfo> devList = new ArrayList<DeviceInfo>();
        for (DeviceInfo dev : mDevices) {
            devList.add(dev);
        }
        Log.e("Mult", "MF  CF search dev number ==  " + devList.size());
        return devList;
    }

    /**
     * The first reply from an IP wins. Later replies from that IP change nothing and fire no
     * event.
     */
    private void addDevice(DeviceInfo dev) {
        Log.e("Mult", "addDevice!!");
        boolean isExist = false;
        for (DeviceInfo known : mDevices) {
            if (known.getDeviceIP().equals(dev.getDeviceIP())) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            mDevices.add(dev);
            notifyListeners(DeviceDiscoveryListener.EVENT_NEW_DEVICE);
        }
    }

    public void setDeviceName(String name) {
        if (mDeviceServiceDiscovery != null) {
            mDeviceServiceDiscovery.setDeviceName(name);
        }
    }

    /**
     * Each notification holds mNotifier's lock while listeners run, so events reach listeners one
     * at a time.
     */
    private class SafeNotifier implements Runnable {
        /**
         * setEvent runs before the thread starts, and Thread.start makes the stored event visible
         * to run.
         */
        private Object mSyncObj = new Object();
        private int mEvent;

        public void setEvent(int event) {
            synchronized (mSyncObj) {
                mEvent = event;
            }
        }

        @Override
        public void run() {
            synchronized (mNotifier) {
                for (DeviceDiscoveryListener listener : mListeners) {
                    listener.notify(mEvent);
                }
            }
        }
    }

    /**
     * One receiver is created per askDevices call. It reads replies on that call's socket for the
     * receive window, then closes the socket.
     */
    class DeviceDiscoveryReceiver implements Runnable {
        private static final int READ_TIMEOUT = 1000; // millisecond
        private static final boolean IS_CALLED_BY_STB = false;
        private MulticastSocket mSocket = null;

        public DeviceDiscoveryReceiver(MulticastSocket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {

            // Listeners get the start event only after the list is cleared, so a listener that
            // reads the list at that point finds it empty.
            mDevices.clear(); // before starting a new multicast request,clear
            // last discovered device;
            notifyListeners(DeviceDiscoveryListener.EVENT_START_DISCOVERY);

            long startTime = System.currentTimeMillis();
            try {

                long durationTime = 0;
                // A one-second read timeout makes the loop check the elapsed time at least once a
                // second, even when no reply arrives.
                mSocket.setSoTimeout(READ_TIMEOUT);
                // One 2048-byte buffer is reused for every read, and a longer datagram is cut to
                // this size.
                byte[] buf = new byte[2048];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);

                // The loop ends once the elapsed time reaches the window, for example 3000 ms by
                // default. It also ends if the clock steps back and the elapsed time turns
                // negative.
                while (durationTime < mReceivePacketTimeout && durationTime >= 0) {
                    // receive shrinks the packet length to the size of the last datagram, so the
                    // full capacity is restored before each read.
                    packet.setLength(buf.length);
                    try {
                        mSocket.receive(packet);
                    } catch (IOException e) {
                    }
                    mMessageHandler.process(packet, IS_CALLED_BY_STB);

                    durationTime = System.currentTimeMillis() - startTime;
                }

            } catch (SocketException e) {
                LogTool.e(e.getMessage());
            } finally {
                Log.e("Mult", "EVENT_STOP_DISCOVERY!!");
                mSocket.close();
                notifyListeners(DeviceDiscoveryListener.EVENT_STOP_DISCOVERY);
            }
        }
    }

    /**
     * Answers discovery requests until setRunnable(false). The loop notices the flag within one
     * 1000 ms read timeout, or at once after destroy closes the socket.
     */
    protected class DiscoveryServerThread extends Thread {
        private static final boolean IS_CALLED_BY_STB = true;
        private static final int SOCKET_READ_TIMEOUT = 1000; // millisecond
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
            try {

                // If binding or joining fails, the thread logs the error and ends without serving.
                mSocket = new MulticastSocket(mPort);
                if (mGroup.isMulticastAddress())
                    mSocket.joinGroup(mGroup);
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
                    // A read timeout just starts the next turn, which is what lets the loop
                    // recheck mIsRunning.
                    continue;
                } catch (IOException e) {
                    continue;
                }

                // A non-null reply is addressed to the requester's own address and port.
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
         * Leaves the group, then closes the socket. leaveGroup throws for an address that is not
         * multicast, and that error is only logged before the close.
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

    private void startDiscoveryServer(InetAddress group, int port) {
        // Starts the UDP server as a daemon thread and then starts the TCP service discovery
        // server as well.
        mDiscoveryServerThread = new DiscoveryServerThread(group, port);
        mDiscoveryServerThread
                .setName("DiscoveryServerThread");
        mDiscoveryServerThread.setDaemon(true);
        mDiscoveryServerThread.start();
        
        mDeviceServiceDiscovery.startServiceDiscoveryServer();
        LogTool.d("start device service discovery thread.");
    }

    /**
     * Prefers the name from the service discovery object. Otherwise it uses the firmware product
     * type: a string resource for types that contain R2, "R1" for any other type, or null if the
     * firmware manager has not been created yet.
     */
    public String getDeviceName() {
        return mDeviceServiceDiscovery != null ? mDeviceServiceDiscovery.getDeviceName() :
            (firm != null ? (firm.readProductType().contains("R2") ? context.getResources().getString(R.string.default_R2_device_name) : "R1") : null);
    }

    public void stopDiscoverServer() {
        // Sets the stop flag, waits up to two seconds for the thread to end, then destroys it. The
        // socket is closed even if the wait runs out first.
        if (mDiscoveryServerThread != null && mDiscoveryServerThread.isAlive()) {
            mDiscoveryServerThread.setRunnable(false);
            try {
                mDiscoveryServerThread.join(MAX_JOIN_TIME_TO_WAIT);
            } catch (InterruptedException e) {
                LogTool.e(e.getMessage());
            }
            mDiscoveryServerThread.destroy();
        }
        // Then stops the TCP service discovery server, but only while it is alive.
        if (mDeviceServiceDiscovery.isAliveServer()) {
            LogTool.d("close device service discovery thread.");
            mDeviceServiceDiscovery.stopDiscoverServer();
        }
    }
}
