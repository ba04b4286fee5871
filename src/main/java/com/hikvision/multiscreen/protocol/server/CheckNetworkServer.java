/*
 * Runs a UDP probe responder on a daemon thread. start sets the volatile running flag and launches
 * a loop that binds the port, waits up to one second per receive, and passes each packet with the
 * current client and service tags to the packet handler on that same thread. stop clears the flag
 * and waits for the loop to notice it. The default handler answers from a new socket, so the
 * reply's source port is an ephemeral one, not the listening port.
 */
package com.hikvision.multiscreen.protocol.server;

import com.hikvision.multiscreen.protocol.message.CheckNetworkRequest;
import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 *     功能：判断网络是否在线网络探测服务
 *     流程：服务端在UDP端口（默认8821）监听，收到tag匹配的网络探测包后，
 *     置上服务端tag并返回给发送方。
 */
public class CheckNetworkServer {

    // 服务端监听端口
    private int mServerLocalPort = 8821;
    
    // 服务端的本地标志
    private short mServiceTag = 0x0001;
    
    // 客户端的标志
    private short mClientTag = 0x0001;
    
    /**
     * Written by start, stop and the loop's cleanup on different threads, hence volatile; the loop
     * reads it once per receive or timeout.
     */
    private volatile boolean mIsRunning = false;
    
    private Thread mReceiverThread = null;
    
    /**
     * Runs on the receiver thread against the shared receive buffer, so it must finish before the
     * next receive reuses that buffer.
     */
    private CheckNetworkPacketHandler mPacketHandler = new CheckNetworkPacketHandler() {

        @Override
        public void processPacket(DatagramPacket dataPacket, short clientTag, short serviceTag) {
            DatagramSocket ds = null;
            try {
                DatagramPacket packetRec = dataPacket;
                try {
                    ds = new DatagramSocket();
                    ds.setSendBufferSize(UDP_BUFFER_SIZE);
                    // getData returns the whole six-byte buffer, not only the bytes of this
                    // datagram.
                    byte[] data = packetRec.getData();
                    if (ds != null && data != null) {
                        CheckNetworkRequest request = new CheckNetworkRequest().getCheckNetworkRequestfromBytes(data);
                        // A packet whose tag differs from the client tag gets no reply.
                        if (clientTag == request.getTag()) {
                            // 置相应tag
                            request.setTag(serviceTag);
                            byte[] reply = request.getData();
                            DatagramPacket dataSend = new DatagramPacket(reply, reply.length, packetRec.getAddress(),
                                    packetRec.getPort());
                            ds.send(dataSend);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
    };
    
    public CheckNetworkServer() {
        
    }
    
    /**
     * 指定端口监听请求服务对象
     * 
     * @param port 服务端监听端口
     */
    public CheckNetworkServer(int port) {
        mServerLocalPort = port;
    }
    
    public void start() {
        if (mReceiverThread == null || !mReceiverThread.isAlive()) {
            mReceiverThread = new Thread(new CheckNetworkRunnable());
            mReceiverThread.setName(CHECK_NETWORK_THREAD_NAME);
            mReceiverThread.setDaemon(true);
            // Set before the thread runs, or its loop may find it still false and end at once.
            mIsRunning = true;
            mReceiverThread.start();
        }
    }
    
    public void stop() {
        // Because each receive times out after 1000 ms, the loop normally sees the cleared flag
        // well within the 3000 ms join; the reference is dropped even if the join times out.
        if (mReceiverThread != null && (mIsRunning || mReceiverThread.isAlive())) {
            mIsRunning = false;
            try {
                mReceiverThread.join(3000);
            } catch (InterruptedException e) {
                LogTool.e("Interrupted exception.");
            }
            mReceiverThread = null;
        }
    }
    
    public void setPacketHandler(CheckNetworkPacketHandler packetHandler) {
        mPacketHandler = packetHandler;
    }
    
    public short getServiceTag() {
        return mServiceTag;
    }
    
    public void setServiceTag(short mServiceTag) {
        this.mServiceTag = mServiceTag;
    }
    
    public short getClientTag() {
        return mClientTag;
    }

    public void setClientTag(short clientTag) {
        mClientTag = clientTag;
    }

    private class CheckNetworkRunnable implements Runnable {

        public void run() {
            DatagramSocket ds = null;
            try {
                // A bind failure, such as a port already in use, ends the thread at once through
                // the SocketException handler, and start does not report it.
                ds = new DatagramSocket(mServerLocalPort);
                ds.setSoTimeout(RECEIVE_TIMEOUT);
                byte[] buf = new byte[UDP_BUFFER_SIZE];
                DatagramPacket dataPacket = new DatagramPacket(buf, buf.length);
                while (mIsRunning) {
                    try {
                        // receive shrinks the packet length to the size of the last datagram;
                        // resetting it lets the next datagram use all six bytes.
                        dataPacket.setLength(UDP_BUFFER_SIZE);
                        // blocked operation
                        ds.receive(dataPacket);
                        if (mPacketHandler != null) {
                            mPacketHandler.processPacket(dataPacket, mClientTag, mServiceTag);
                        }
                    } catch (IOException e) {
                        // 接收超时或出错时继续循环
                    }
                }
            } catch (SocketException e) {
                LogTool.e(e.getMessage());
            } finally {
                // Clearing the flag here lets stop and start still work after the loop has ended
                // by itself.
                mIsRunning = false;
                if (ds != null) {
                    ds.close();
                }
                LogTool.v("CheckNetworkServer stoped.");
            }

        }
    }
    
    private static final int RECEIVE_TIMEOUT = 1000;
    /**
     * Datagrams longer than six bytes are truncated to this size on receive.
     */
    private static final int UDP_BUFFER_SIZE = 6;
    private static final String CHECK_NETWORK_THREAD_NAME = "CheckNetworkServerThread";
}
