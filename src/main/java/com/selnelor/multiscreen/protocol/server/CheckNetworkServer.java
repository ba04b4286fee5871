package com.selnelor.multiscreen.protocol.server;

import com.hikvision.multiscreen.protocol.message.CheckNetworkRequest;
import com.hikvision.multiscreen.protocol.server.CheckNetworkPacketHandler;
import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * A server class which can process check network packets and send back the results.
 *
 */
public class CheckNetworkServer {
    private static final String CHECK_NETWORK_THREAD_NAME = "CheckNetworkServerThread";

    /**
     * Caps the receive buffer, so a datagram longer than 6 bytes is truncated on receive.
     */
    private static final int UDP_BUFFER_SIZE = 6;

    private volatile boolean mIsRunning = false;

    private Thread mReceiverThread = null;

    private int mServerLocalPort = 8821;

    private static final int RECEIVE_TIMEOUT = 1000;

    private short mServiceTag = 1;

    private short mClientTag = 1;

    /**
     * The default handler echoes a request back with the service tag, but only when the request's
     * tag matches the client tag. Replies go from a fresh socket to the sender's address and port.
     */
    private CheckNetworkPacketHandler mPacketHandler = new CheckNetworkPacketHandler() {
        public void processPacket(DatagramPacket packet, short clientTag, short serviceTag) {
            DatagramSocket retSocket = null;

            try {
                retSocket = new DatagramSocket();
                retSocket.setSendBufferSize(UDP_BUFFER_SIZE);
                DatagramPacket packetRec = packet;
                // getData returns the whole receive buffer, not just the received length. The
                // receiver loop reuses this packet, so the data must be read before the handler
                // returns.
                byte[] data = packetRec.getData();

                if ((retSocket != null) && (data != null)) {
                    CheckNetworkRequest checkNetwork = new CheckNetworkRequest();
                    checkNetwork = checkNetwork.getCheckNetworkRequestfromBytes(data);

                    // Requests carrying another tag are dropped without a reply.
                    if (clientTag != checkNetwork.getTag()) {
                        return;
                    }

                    checkNetwork.setTag(serviceTag);
                    byte[] reply = checkNetwork.getData();
                    DatagramPacket dataSend = new DatagramPacket(reply, reply.length, packetRec.getAddress(),
                            packetRec.getPort());
                    retSocket.send(dataSend);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (retSocket != null) {
                    retSocket.close();
                }
            }

        }
    };

    /**
     * constructor function.
     */
    public CheckNetworkServer() {

    }

    /**
     * constructor function.
     * @param port port
     */
    public CheckNetworkServer(int port) {
        this.mServerLocalPort = port;
    }

    /**
     * start check network server function. It will start a thread to do the listening.
     */
    public void start() {
        if ((this.mReceiverThread == null) || !this.mReceiverThread.isAlive()) {
            mReceiverThread = new Thread(new CheckNetworkRunnable());
            mReceiverThread.setName(CHECK_NETWORK_THREAD_NAME);
            // Daemon, so a running listener does not keep the JVM alive.
            mReceiverThread.setDaemon(true);
            // Set before the thread starts, so its receive loop runs.
            this.mIsRunning = true;
            mReceiverThread.start();
        }
    }

    /**
     * stop the check network server.
     */
    public void stop() {
        if ((this.mReceiverThread != null) && (this.mIsRunning || this.mReceiverThread.isAlive())) {
            this.mIsRunning = false;

            try {
                // Waits up to 3000 ms, and the 1000 ms receive timeout lets the loop see the
                // cleared flag within that window. The reference is cleared even if the thread is
                // still alive.
                this.mReceiverThread.join(3000);
            } catch (InterruptedException e) {
                LogTool.e("Interrupted exception.");
            }

            this.mReceiverThread = null;
        }
    }

    /**
     * Set the packet handler for the server. This will be invoked when the network stream packet is received.
     * @param handler handler
     */
    public void setPacketHandler(CheckNetworkPacketHandler handler) {
        this.mPacketHandler = handler;
    }

    /**
     * get the service tag.
     * @return service tag
     */
    public short getServiceTag() {
        return mServiceTag;
    }

    /**
     * set current service tag.
     * @param mServiceTag current service tag
     */
    public void setServiceTag(short mServiceTag) {
        this.mServiceTag = mServiceTag;
    }

    /**
    * Obtain client tag value from the server.
    * @return The current client tag value.
     */
    public short getClientTag() {
        return mClientTag;
    }

    /**
    * set the client tag value.
    * @param tag the new put tag value.
     */
    public void setClientTag(short tag) {
        this.mClientTag = tag;
    }

    private class CheckNetworkRunnable implements Runnable {
        public void run() {
            DatagramSocket receiveSocket = null;

            try {
                receiveSocket = new DatagramSocket(mServerLocalPort);
                // Without a timeout, receive would block indefinitely and never recheck
                // mIsRunning.
                receiveSocket.setSoTimeout(RECEIVE_TIMEOUT);
                int receivePacketSize = UDP_BUFFER_SIZE;
                byte[] receiveBuffer = new byte[receivePacketSize];
                DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

                while (mIsRunning) {
                    try {
                        // receive shrinks the packet length to the last datagram's size, so this
                        // restores the full 6-byte capacity.
                        receivePacket.setLength(receivePacketSize);
                        receiveSocket.receive(receivePacket);

                        if (mPacketHandler != null) {
                            // Runs on the receiver thread, so a slow handler delays the next
                            // receive.
                            mPacketHandler.processPacket(receivePacket, mClientTag, mServiceTag);
                        }
                    } catch (IOException e) {
                        // receive timeout, check running flag again
                    }
                }
            } catch (SocketException e) {
                LogTool.e(e.getMessage());
            } finally {
                // Also reached when binding the port fails, which lets start() create a fresh
                // thread later.
                mIsRunning = false;

                if (receiveSocket != null) {
                    receiveSocket.close();
                }

                LogTool.v("CheckNetworkServer stoped.");
            }
        }
    }
}
