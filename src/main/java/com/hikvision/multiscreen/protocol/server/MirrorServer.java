/*
 * Controls a native mirroring library from UDP commands. start() launches the MirrorCtrl thread.
 * That thread calls receiveClientcmd in a loop; each call opens a socket on port 8889, waits up to
 * one second for a datagram, and returns its first four bytes as a big-endian int, or -1 if
 * nothing arrives, while recording the sender. The loop starts, stops, refreshes or sets the FPS
 * of the native mirror, remembers which client last started it, and counts idle seconds toward a
 * keep-alive stop. stop() ends the thread and then the native mirror. sendtakemessage sends a grab
 * command to the remembered client.
 */
package com.hikvision.multiscreen.protocol.server;

import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * 镜像服务
 * 
 */
public class MirrorServer {
    static {
        // Loaded when the class is initialized, before any native method can be called.
        System.loadLibrary("mirror_mjpeg_jni");
    }

    public String mMirrorClientIp = null;
    InetAddress mMirrorClientAddress = null;
    public String mMirrorClientPort = "8888";
    public String mPreMirrorClientIp = null;
    /**
     * Static, so it holds one value for all MirrorServer instances and carries over to a new
     * instance.
     */
    static InetAddress mPreMirrorClientAddress = null;

    /**
     * True between a mirrorStart call and the matching mirrorStop; it guards against starting
     * twice or stopping when idle.
     */
    public boolean mirrorrunflag = false;
    public boolean mRunning = false;

    private MirrorCtrl mMirrorCtrl;
    private int mServerLocalPort = 8889;

    private static final int BUFFER_SIZE = 1024;
    private static final int RECEIVE_TIMEOUT = 1000;

    /**
     * Counts idle receive timeouts left; every recognized command resets it to
     * KEEP_MIRROR_ALIVE_TIMEOUT.
     */
    private int mKeepMirrorAlive = 10;

    private final int KEEP_MIRROR_ALIVE_TIMEOUT = 10;

    /**
     * Compared with the first four bytes of a datagram read as a big-endian int; 88890 is sent as
     * 00 01 5B 3A.
     */
    private final int MIRROR_STOP = 88890;
    private final int MIRROR_START = 88891;
    private final int MIRROR_GRAB = 88892;
    private final int MIRROR_KEEPALIVE = 88893;
    private final int MIRROR_REFRESH = 88894;
    /**
     * Both bounds are exclusive, so only commands 2 to 19 set the frame rate; 1 and 20 are
     * ignored.
     */
    private final int FPS_MIN = 1;
    private final int FPS_MAX = 20;

    public MirrorServer() {
        mirrorrunflag = false;
        mRunning = false;
    }

    public native int mirrorStart(String Address, String ListenPort);

    public native void mirrorStop();

    public native void mirrorReFresh();

    public native void mirrorSetFPS(int FPS);

    /**
     * 启动服务
     */
    public void start() {
        mMirrorCtrl = new MirrorCtrl();

        mMirrorCtrl.setName("MirrorCtrlServer");
        LogTool.v("Start get remote IP");
        // Set before the thread starts so its loop runs.
        mRunning = true;
        mMirrorCtrl.start();

    }

    /**
     * 停止服务
     */
    public void stop() {
        if (null != mMirrorCtrl && mRunning) {
            if (mMirrorCtrl.isAlive()) {
                mRunning = false;
                try {
                    mMirrorCtrl.join(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Dropped only when the thread was alive at the call, whether or not the join
                // finished.
                mMirrorCtrl = null;
            }
        }

        // The native stop runs only if a start is outstanding.
        if (mirrorrunflag) {
            mirrorStop();
            mirrorrunflag = false;
        }
    }

    private class MirrorCtrl extends Thread {
        @Override
        public void run() {
            while (mRunning) {
                int command = receiveClientcmd();
                if (command == MIRROR_START) {
                    // With no earlier client this is a first start; the same client starts only if
                    // the mirror is idle; a different client forces a stop and a restart toward
                    // the new address.
                    if (mPreMirrorClientAddress == null) {

                        if (!mirrorrunflag) {
                            LogTool.v("MirrorServer Start!" + "Address:" + mMirrorClientIp + " cmd:"
                                    + command);
                            mirrorStart(mMirrorClientIp, mMirrorClientPort);
                            mirrorrunflag = true;
                        }

                    } else if (mPreMirrorClientAddress.equals(mMirrorClientAddress)) {
                        if (!mirrorrunflag) {
                            LogTool.v("MirrorServer Start!" + "Address:" + mMirrorClientIp + " cmd:"
                                    + command);
                            mirrorStart(mMirrorClientIp, mMirrorClientPort);
                            mirrorrunflag = true;
                        }

                    } else {
                        LogTool.v("MirrorServer Stop and Start!" + "Address:" + mMirrorClientIp
                                + " cmd:" + command);
                        mirrorStop();
                        mirrorStart(mMirrorClientIp, mMirrorClientPort);
                        mirrorrunflag = true;
                    }
                    // Remembered so that STOP, KEEPALIVE and sendtakemessage act on the client
                    // that last started the mirror.
                    mPreMirrorClientIp = mMirrorClientIp;
                    mPreMirrorClientAddress = mMirrorClientAddress;
                    mKeepMirrorAlive = KEEP_MIRROR_ALIVE_TIMEOUT;

                } else if (command == MIRROR_STOP) {
                    // Stop is obeyed only from the client that last started the mirror, and only
                    // while it runs.
                    if (mPreMirrorClientAddress != null
                            && mPreMirrorClientAddress.equals(mMirrorClientAddress)
                            && mirrorrunflag) {
                        LogTool.v("MirrorServer Stop!" + "Address:" + mMirrorClientIp + " cmd:"
                                + command);
                        mirrorStop();
                        mirrorrunflag = false;
                    }
                    mKeepMirrorAlive = KEEP_MIRROR_ALIVE_TIMEOUT;

                } else if (command == MIRROR_KEEPALIVE) {

                    // Restarts a mirror that is idle, for example after keep-alive expiry; a
                    // different sender gets a mirrorStop first. KEEPALIVE does not change the
                    // remembered client.
                    if (!mirrorrunflag && mMirrorClientAddress.equals(mPreMirrorClientAddress)) {
                        mirrorStart(mMirrorClientIp, mMirrorClientPort);
                        mirrorrunflag = true;
                    } else if (!mirrorrunflag) {
                        mirrorStop();
                        mirrorStart(mMirrorClientIp, mMirrorClientPort);
                        mirrorrunflag = true;
                    }
                    mKeepMirrorAlive = KEEP_MIRROR_ALIVE_TIMEOUT;

                } else if (command == MIRROR_REFRESH) {
                    if (mirrorrunflag) {
                        LogTool.v("Mirror Refresh!" + command);
                        mirrorReFresh();
                    }
                    mKeepMirrorAlive = KEEP_MIRROR_ALIVE_TIMEOUT;
                } else if (command > FPS_MIN && command < FPS_MAX) {
                    if (mirrorrunflag) {
                        mirrorSetFPS(command);
                    }
                    mKeepMirrorAlive = KEEP_MIRROR_ALIVE_TIMEOUT;
                } else if (command == -1) {
                    // 超时未收到命令：计数减到负数时停止镜像
                    if (mKeepMirrorAlive == 0) {
                        // Trace: a command leaves 10, ten timeouts bring it to 0, and the eleventh
                        // takes this branch, goes to -1 and stops the mirror; later timeouts match
                        // neither branch until a command resets the count.
                        mKeepMirrorAlive--;
                        LogTool.v("Mirror keep alive failure");
                        mirrorrunflag = false;
                        mirrorStop();
                    } else if (mKeepMirrorAlive > 0) {
                        mKeepMirrorAlive--;
                    }
                }
            }
        }
    }

    public int receiveClientcmd() {
        int command = -1;
        DatagramSocket receiverSocket = null;
        try {
            // Opened and closed on every call, so the port is bound only while a single receive is
            // waiting.
            receiverSocket = new DatagramSocket(mServerLocalPort);
            receiverSocket.setSoTimeout(RECEIVE_TIMEOUT);

            byte[] buf = new byte[BUFFER_SIZE];

            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                packet.setLength(BUFFER_SIZE);
                receiverSocket.receive(packet);
                byte[] data = packet.getData();
                // data is the whole 1024-byte buffer, and readInt takes its first four bytes; for
                // example 00 01 5B 3A gives 88890, MIRROR_STOP.
                if (data.length > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    command = in.readInt();
                    // Updated only on a successful receive; on a timeout the earlier address stays
                    // and -1 is returned.
                    mMirrorClientAddress = packet.getAddress();
                    mMirrorClientIp = packet.getAddress().getHostAddress();
                }

            } catch (IOException e) {
            }

            if (null != receiverSocket) {
                receiverSocket.close();

            }

        } catch (SocketException e) {
            // A bind failure is printed and -1 is returned, which the loop treats like an idle
            // timeout.
            e.printStackTrace();
        }
        return command;
    }

    /**
     * Sends MIRROR_GRAB three times, 50 ms apart, to the remembered client at mServerLocalPort.
     * Nothing is sent before any start, and a send failure ends the retries.
     */
    public void sendtakemessage() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            LogTool.e(e.getMessage());
            return;
        }
        // A four-byte big-endian buffer, the same format receiveClientcmd reads.
        ByteBuffer data = ByteBuffer.allocate(4);
        data.putInt(MIRROR_GRAB);
        if (mPreMirrorClientAddress != null) {
            DatagramPacket p = new DatagramPacket(data.array(), data.array().length,
                    mPreMirrorClientAddress, mServerLocalPort);

            LogTool.v("send message to " + mPreMirrorClientIp);
            int i = 0;
            while (i < 3) {
                try {
                    socket.send(p);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        LogTool.e(e.getMessage());
                    }
                    i++;
                } catch (IOException e) {
                    LogTool.e(e.getMessage());
                    break;
                }
            }
        }
        // Reached on every path after the socket is created, including when nothing was sent.
        socket.close();
    }

}
