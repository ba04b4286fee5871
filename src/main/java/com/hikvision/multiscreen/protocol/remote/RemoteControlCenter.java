/*
 * Manages one connection to a device. connectToDevice rediscovers the device by IP, and the get*
 * methods hand out per-feature remote objects bound to the current device. remoteKeepAliveToHost
 * runs a UDP keep-alive: a Timer task sends a burst of check-network packets each period, while
 * UpdateKeepAliveSignalThread counts tagged replies into mSignalIntensity. The next tick reads and
 * resets that count, then reports through KeepAliveCallBack or retries discovery. A device with a
 * checknetwork service must be set, by connectToDevice or setDeviceInfo, before keep-alive starts;
 * destroy stops the thread, timer, socket and the remote objects.
 */
package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.DeviceDiscovery;
import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.message.CheckNetworkRequest;
import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * 连接管理类，控制终端连接管理和获得其它远程控制接口.
 * 
 *
 * 连接管理包括保持长连接，处理断连接等
 */
public class RemoteControlCenter {
    /**
     * Size of the receive buffer for a check-network reply; a longer datagram is cut to this
     * length.
     */
    private static final int UDP_BUFFER_SIZE = 6;

    /**
     * Receive timeout on the keep-alive socket, so the reply thread wakes at least once a second
     * to recheck mIsRunning.
     */
    private static final int KEEP_ALIVE_RECEIVE_TIMEOUT = 1000;

    /**
     * Passed to setTCPConnectTimeout in the constructor, so it bounds the discovery calls in
     * connectToDevice and Reconnection.
     */
    private static final int TCP_CONNECT_TIMEOUT = 1000;

    /**
     * Serves three roles: the default signal ceiling, the number of rediscovery attempts after a
     * silent period, and the loop bound in sendCheckNetworkPacket, whose loop starts at 1 and so
     * sends 4 packets.
     */
    private static final int DEFAULT_MAX_KEEP_ALIVE_SIGNAL = 5;

    /**
     * Default keep-alive tick in milliseconds; setKeepAlivePeriod replaces it, with a 1000 ms
     * floor.
     */
    private static final long DEFAULT_KEEP_ALIVE_PERIOD = 3000;

    /**
     * Reply count at which a tick reports connected; setSignalIntensity also keeps only values
     * above it.
     */
    private static final int KEEP_ALIVE_WARNING_SIGNAL = 2;

    /**
     * Spacing between packets in one burst, so a burst takes 4 × 200 = 800 ms on the timer thread;
     * also the join timeout in destroy.
     */
    private static final long KEEP_ALIVE_PACKET_PERIOD = 200;

    private RemoteHikInput mHikInput;
    /**
     * Current device; replaced by connectToDevice, setDeviceInfo and a successful Reconnection,
     * and passed to each remote object when it is built.
     */
    private DeviceInfo mDevice = null;

    private RemoteKeyboard mKeyboard = null;
    private RemotePushing mPush = null;
    private RemoteTouch mTouch = null;
    private RemotePipInput mPip = null;
    private RemoteMouse mMouse = null;
    private RemoteSensor mSensor = null;
    private RemoteMedia mRemoteMedia = null;
    private RemoteAppList mRemoteApp = null;
    private InetAddress mServerIP = null;
    /**
     * The request and its packet are built once, when the timer is created; clearing
     * checkNetworkRequest in destroy makes later sends return early.
     */
    private CheckNetworkRequest checkNetworkRequest = null;
    private UpdateKeepAliveSignalThread mConnectionStatusThread = null;
    /**
     * Shared by the timer task, the reply thread and destroy; volatile so that clearing it in
     * destroy is seen by both worker threads.
     */
    private volatile boolean mIsRunning = false;
    private KeepAliveCallBack mKeepAlive = null;
    private java.util.Timer mCheckNetworkTimer = null;
    private CheckNetworkTask mCheckNetworkTask = null;
    /**
     * Makes the first tick send a burst without judging a count. It is only ever cleared, so a
     * timer started again after destroy judges a count from its first tick.
     */
    private boolean isFirstCheckNetwork = true;
    private DatagramSocket mKeepAliveSocket = null;
    private DatagramPacket checkNetworkPacket = null;
    /**
     * 保活信号强度上限
     */
    private int mMaxSignalIntensity = DEFAULT_MAX_KEEP_ALIVE_SIGNAL;
    /**
     * Replies counted since the last tick; the reply thread increments it, and the timer task
     * reads it and resets it to 0.
     */
    private int mSignalIntensity = 0;

    /**
     * mServerTag filters incoming replies; mClientTag is written into the request when the timer
     * is created, so set it before remoteKeepAliveToHost.
     */
    private short mServerTag = 1;
    private short mClientTag = 1;
    private long keepAlivePeriod = DEFAULT_KEEP_ALIVE_PERIOD;

    private DeviceDiscovery mDeviceDiscoverybyIP = null;


    /**
     * 默认构造函数.
     */
    public RemoteControlCenter() {
        // Every discovery in this class goes through this instance, with its TCP connect timeout
        // set once here.
        mDeviceDiscoverybyIP = new DeviceDiscovery();
        mDeviceDiscoverybyIP.setTCPConnectTimeout(TCP_CONNECT_TIMEOUT);
    }

    /**
     * Rediscovers the device at the given IP rather than using the passed object as is. Returns
     * true only when discovery returns a device and its IP resolves. On discovery failure mDevice
     * becomes null; a null argument returns false and changes nothing.
     */
    public boolean connectToDevice(DeviceInfo device) {
        boolean result = false;
        if (device != null) {
            mDevice = mDeviceDiscoverybyIP.postRequest(device.getDeviceIP());
            if (mDevice != null) {
                try {
                	mServerIP = InetAddress.getByName(mDevice.getDeviceIP());
                    result = true;
                } catch (UnknownHostException e) {
                }
            }
            
        }
        return result;
    }

    /**
     * Takes the device without discovery. The device must be non-null, and if its IP does not
     * resolve, mServerIP keeps its earlier value.
     */
    public void setDeviceInfo(DeviceInfo device) {
    	mDevice = device;

        try {
        	mServerIP = InetAddress.getByName(mDevice.getDeviceIP());
        } catch (UnknownHostException e) {
        }

    }

    /**
     * Returns an empty string, not null, when no device is set.
     */
    public String getDeviceIP() {
        return mDevice != null ? mDevice.getDeviceIP() : "";
    }

    /**
     * Each get* call destroys the previous instance and builds a new one from the current mDevice,
     * so a reference from an earlier call is left destroyed. Call again after Reconnection to bind
     * to the new device info.
     */
    public RemoteKeyboard getRemoteKeyboard() {
        if (mKeyboard == null) {
            mKeyboard = new RemoteKeyboard(mDevice);
        } else {
            mKeyboard.destroy();
            mKeyboard = new RemoteKeyboard(mDevice);
        }
        return mKeyboard;
    }

    public RemotePushing getRemotePush() {
        if (mPush == null) {
            mPush = new RemotePushing(mDevice);
        } else {
            mPush.destroy();
            mPush = new RemotePushing(mDevice);
        }
        return mPush;
    }

    public RemoteTouch getRemoteTouch() {
        if (mTouch == null) {
            mTouch = new RemoteTouch(mDevice);
        } else {
            mTouch.destroy();
            mTouch = new RemoteTouch(mDevice);
        }
        return mTouch;
    }

    /**
     * Same replace-on-each-call pattern; this type's cleanup method is destory.
     */
    public RemoteHikInput getRemoteHikInput() {
        if (mHikInput == null) {
            mHikInput = new RemoteHikInput(mDevice);
        } else {
            mHikInput.destory();
            mHikInput = new RemoteHikInput(mDevice);
        }
        return mHikInput;
    }

    public RemoteMouse getRemoteMouse() {
        if (mMouse == null) {
            mMouse = new RemoteMouse(mDevice);
        } else {
            mMouse.destroy();
            mMouse = new RemoteMouse(mDevice);
        }
        return mMouse;
    }

    public RemoteSensor getRemoteSensor() {

        if (mSensor == null) {
            mSensor = new RemoteSensor(mDevice);
        } else {
            mSensor.destroy();
            mSensor = new RemoteSensor(mDevice);
        }
        return mSensor;

    }

    public RemotePipInput getRemoteHikPip() {
        if (mPip == null) {
            mPip = new RemotePipInput(mDevice);
        } else {
            mPip.destroy();
            mPip = new RemotePipInput(mDevice);
        }
        return mPip;
    }

    /**
     * Releases only the sensor, leaving the other remotes and keep-alive running; destroy also
     * uses it.
     */
    public void destroySensor() {
        if (mSensor != null) {
            mSensor.destroy();
            mSensor = null;
        }
    }

    public RemoteAppList getRemoteAppControl() {
        if (mRemoteApp == null) {
            mRemoteApp = new RemoteAppList(mDevice);
        } else {
            mRemoteApp.destroy();
            mRemoteApp = new RemoteAppList(mDevice);
        }
        return mRemoteApp;
    }

    public RemoteMedia getRemoteMedia() {
        if (mRemoteMedia == null) {
            mRemoteMedia = new RemoteMedia(mDevice);
        } else {
            mRemoteMedia.destroy();
            mRemoteMedia = new RemoteMedia(mDevice);
        }
        return mRemoteMedia;
    }

    /**
     * Requires a device to be set. Returns true when the device lists a checknetwork service,
     * which remoteKeepAliveToHost needs for its port.
     */
    public boolean getCheckNetworkServiceStatus() {
        boolean result = false;
        if (mDevice.getService("checknetwork") != null) {
            result = true;
        }
        return result;
    }

    /**
     * 设置serverTag.
     * 
     * @param serverTag
     *            serverTag
     */
    public void setServerTag(short serverTag) {
        mServerTag = serverTag;
    }

    /**
     * 获取serverTag.
     * 
     * @return short
     */
    public short getServerTag() {
        return mServerTag;
    }

    /**
     * 设置clientTag.
     * 
     * @param clientTag
     *            clientTag
     */
    public void setClientTag(short clientTag) {
        mClientTag = clientTag;
    }

    /**
     * 获取clientTag.
     * 
     * @return short
     */
    public short getClientTag() {
        return mClientTag;
    }

    /**
     * 设置保活间隔.
     * 
     * @param period
     *            period
     */
    public void setKeepAlivePeriod(long period) {
        // Clamped to at least 1000 ms: 500 becomes 1000, and 3000 stays 3000. It is read only when
        // the timer is created, so a running timer keeps its old period.
        if (period > 1000) {
            keepAlivePeriod = period;
        } else {
            keepAlivePeriod = 1000;
        }
    }

    /**
     * 设置信号强度.
     * 
     * @param signal
     *            signal
     */
    private void setSignalIntensity(int signal) {
        // Keeps a value only when it is strictly between the warning level and the ceiling;
        // otherwise it uses the ceiling. With ceiling 5: 3 → 3, 4 → 4, 1 → 5, 5 → 5.
        if (signal > KEEP_ALIVE_WARNING_SIGNAL && signal < mMaxSignalIntensity) {
            mSignalIntensity = signal;
        } else {
            mSignalIntensity = mMaxSignalIntensity;
        }
    }

    /**
     * 获取信号强度.
     * 
     * @return mSignalIntensity
     */
    public int getSignalIntensity() {
        return mSignalIntensity;
    }

    /**
     * 设置最大信号强度.
     * 
     * @param maxSignal
     *            maxSignal
     */
    public void setMaxSignalIntensity(int maxSignal) {
        // Floor of 3, one above the warning level, so 1 becomes 3. The reply thread does not cap
        // its increments at this value.
        mMaxSignalIntensity = (maxSignal < 3) ? 3 : maxSignal;
    }

    /**
     * 获取最大信号强度.
     * 
     * @return mMaxSignalIntensity
     */
    public int getMaxSignalIntensity() {
        return mMaxSignalIntensity;
    }

    /**
     * Starts keep-alive and registers the callback. Repeat calls reuse the socket and timer, and
     * restart the reply thread only if it has ended. Requires mDevice and mServerIP to be set and
     * the device to offer a checknetwork service.
     */
    public void remoteKeepAliveToHost(KeepAliveCallBack keepalive) {
        mKeepAlive = keepalive;
        // 初始化完成后要先改变信号量
        setSignalIntensity(mMaxSignalIntensity);

        // Created once, with the receive timeout. If creation fails, it stays null and each burst
        // logs and returns without sending.
        if (mKeepAliveSocket == null) {
            try {
                mKeepAliveSocket = new DatagramSocket();
                mKeepAliveSocket.setSoTimeout(KEEP_ALIVE_RECEIVE_TIMEOUT);
            } catch (SocketException e) {
                LogTool.e("socket of keeping alive receiver create failed.");
                LogTool.e(e.getMessage());
            }
        }

        if (mCheckNetworkTimer == null) {
            // The tag comes from mClientTag at this moment; changing the field afterwards does not
            // alter this request.
            checkNetworkRequest = new CheckNetworkRequest(mClientTag, 0);
            checkNetworkPacket = new DatagramPacket(checkNetworkRequest.getData(), checkNetworkRequest.getData().length, mServerIP,
            		mDevice.getService("checknetwork").getServicePort());
            mCheckNetworkTask = new CheckNetworkTask();
            mCheckNetworkTimer = new java.util.Timer();
            // First run is immediate, then every keepAlivePeriod; the flag is set first so that
            // run sends its burst.
            mIsRunning = true;
            mCheckNetworkTimer.schedule(mCheckNetworkTask, 0, keepAlivePeriod);
        }

        // mIsRunning is set again here so the loop condition holds when the thread starts, even if
        // the timer already existed.
        if (mConnectionStatusThread == null || !mConnectionStatusThread.isAlive()) {
            mIsRunning = true;
            mConnectionStatusThread = new UpdateKeepAliveSignalThread();
            mConnectionStatusThread.start();
        }
    }

    /**
     * 判断是否销毁.
     * 
     * @return true 表示 销毁
     */
    public boolean isDestroyed() {
        // True when either the timer or the reply thread is gone. After a failed reconnection the
        // timer is nulled, so this reports true even while the reply thread keeps running.
        return ((mCheckNetworkTimer == null) || (mConnectionStatusThread == null));
    }

    /**
     * Timer tick. With the default ceiling, suppose a burst of 4 packets draws 3 matched replies:
     * the count is 3, the callback gets true, the count is reset to 0 and a new burst is sent.
     * With 1 reply the callback is skipped but the cycle continues; with 0 replies rediscovery is
     * tried.
     */
    class CheckNetworkTask extends java.util.TimerTask {
        @Override
        public void run() {

            if (isFirstCheckNetwork) {
                isFirstCheckNetwork = false;
                sendCheckNetworkPacket();
            } else {
                if (mSignalIntensity <= 0) {
                    // Up to 5 attempts in a row, with no pause between them. On success
                    // Reconnection has refilled the count to the ceiling, so this tick sends no
                    // burst and the next one reports true and sends.
                    for (int i = 0; i < DEFAULT_MAX_KEEP_ALIVE_SIGNAL; i++) {
                        if (Reconnection()) {
                            if (mKeepAlive != null) {
                                mKeepAlive.handleConnectResult(true);
                            }
                            LogTool.i("keep alive reconnection success!");
                            return;
                        }
                    }
                    LogTool.e("keep alive failed!");
                    // Every attempt failed: the timer is cancelled and nulled so no further ticks
                    // run, then the callback gets false. The reply thread and socket remain until
                    // destroy.
                    if (mCheckNetworkTimer != null) {
                        mCheckNetworkTimer.cancel();
                        mCheckNetworkTimer = null;
                    }
                    if (mKeepAlive != null) {
                        mKeepAlive.handleConnectResult(false);
                    }
                    return;
                } else if (mSignalIntensity >= KEEP_ALIVE_WARNING_SIGNAL && mKeepAlive != null) {
                    mKeepAlive.handleConnectResult(true);
                }
                // Reset before sending, so the replies to this burst are what the next tick
                // judges.
                mSignalIntensity = 0;
                sendCheckNetworkPacket();
            }
        }
    }

    /**
     * Listens on the same socket the bursts are sent from. Each loop resets the packet length,
     * because receive shrinks it to the last datagram's size. A timeout or a closed socket just
     * loops back to recheck mIsRunning.
     */
    protected class UpdateKeepAliveSignalThread extends Thread {
        @Override
        public void run() {
            byte buf[] = new byte[UDP_BUFFER_SIZE];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            CheckNetworkRequest reply = new CheckNetworkRequest();
            while (mIsRunning) {
                packet.setLength(UDP_BUFFER_SIZE);
                try {
                    mKeepAliveSocket.receive(packet);
                } catch (IOException e) {
                    continue;
                }
                reply = reply.getCheckNetworkRequestfromBytes(packet.getData());
                // Only replies carrying mServerTag count, each adding 1 with no upper bound, so 4
                // matched replies give 4.
                if (reply != null && reply.getTag() == mServerTag) {
                    mSignalIntensity++;
                }
            }

        }
    }

    /**
     * Order matters: mIsRunning is cleared and the thread is joined for up to 200 ms before the
     * socket is closed, and closing the socket then ends any receive still blocked. Clearing
     * checkNetworkRequest makes a tick already in progress return early from its burst.
     */
    public void destroy() {
        // 告诉线程要退出
        if (mConnectionStatusThread != null) {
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
        if (mHikInput != null) {
            mHikInput.destory();
            mHikInput = null;
        }
        if (checkNetworkRequest != null) {
            checkNetworkRequest = null;
        }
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

        if (mPip != null) {
            mPip.destroy();
            mPip = null;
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

        if (mPush != null) {
        	mPush.destroy();
        	mPush = null;
        }
    }

    /**
     * Sends the prepared request 4 times, 200 ms apart, on the calling timer thread. It stops
     * early if keep-alive is stopping or the socket is missing or closed; a failed send is logged
     * and the loop goes on.
     */
    private void sendCheckNetworkPacket() {
        if (checkNetworkPacket == null || checkNetworkRequest == null) {
            LogTool.e("check network packet is null or keep alive is stoped!");
            return;
        }
        checkNetworkPacket.setData(checkNetworkRequest.getData());

        for (int i = 1; i < DEFAULT_MAX_KEEP_ALIVE_SIGNAL; i++) {
            if (!mIsRunning || checkNetworkPacket == null)
            {
                return;
            }
            if (mKeepAliveSocket == null) {
                LogTool.e("KeepAliveSocket is null.");
                return;
            }
            if (mKeepAliveSocket.isClosed()) {
                LogTool.e("KeepAliveSocket is closed.");
                return;
            }
            try {
                mKeepAliveSocket.send(checkNetworkPacket);
            } catch (IOException e) {
                LogTool.e("IO exception while sending the packet.");
            }
            try {
                Thread.sleep(KEEP_ALIVE_PACKET_PERIOD); // 间隔一段时间，再发一次
            } catch (InterruptedException e) {
                LogTool.e("Interrupted exception.");
            }
        }
        return;
    }

    /**
     * Runs one discovery against the current IP. On success it replaces mDevice and refills the
     * count to the ceiling, so the next tick does not retry at once. mServerIP and
     * checkNetworkPacket keep the address and port set when keep-alive started.
     */
    public boolean Reconnection() {
        boolean result = false;
        if (mDevice == null) {
            return result;
        }
        DeviceInfo deviceInof = mDeviceDiscoverybyIP.postRequest(mDevice.getDeviceIP());
        if (deviceInof != null) {
            mDevice = deviceInof;
            setSignalIntensity(mMaxSignalIntensity);
            result = true;
        }
        return result;
    }

    public DeviceInfo getDeviceInfo() {
        return mDevice;
    }
}
