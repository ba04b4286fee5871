/*
 * Runs an HTTP server on a configurable port, which is 8867 unless the port constructor is used.
 * The server passes each received message body to a pluggable push-message handler and returns the
 * handler's string as the reply. start builds the server, or restarts one that exists, and
 * installs a listener; stop shuts it down and drops the instance. The listener reads the handler
 * field each time a message arrives, so a handler set after start is still used. A caught parse or
 * IO exception, or a null result, produces the fixed default response action instead.
 */
package com.selnelor.multiscreen.protocol.server;

import com.hikvision.multiscreen.http.HiHttpRecvMsgListener;
import com.hikvision.multiscreen.http.HiHttpServer;
import com.hikvision.multiscreen.protocol.server.IPushMessageHandler;
import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * push server for parsing push message.
 */
public class PushServer {
    /**
     * default server port.
     */
    private static final int DEFAULT_PUSH_SERVER_PORT = 8867;
    /**
     * default response instance.
     */
    protected static final String DEFAULT_RESPONSE_ACTION =
            "<action id=\"0x0\"><name>defaultResponse</name><response retFlag=\"no\" retActionId=\"0x0\"/></action>";
    /**
     * server port.
     */
    private int mPort = DEFAULT_PUSH_SERVER_PORT;
    /**
     * Push message handler listener.
     */
    private IPushMessageHandler mMsgHandler = null;
    /**
     * Hi Http server.
     */
    private HiHttpServer mHttpServer = null;

    /**
     * constructor.
     */
    public PushServer() {
    }

    /**
     * constructor.
     *
     * @param port server port
     */
    public PushServer(int port) {
        mPort = port;
    }

    /**
     * start service.
     */
    public void start() {
        startHttpServer();
    }

    /**
     * stop service.
     */
    public void stop() {
        stopHttpServer();
    }

    /**
     * set message handler.
     *
     * @param handler push message handler
     */
    public void setMessageHandler(IPushMessageHandler handler) {
        mMsgHandler = handler;
    }

    /**
     * start http server.
     */
    private void startHttpServer() {
        LogTool.v("Start http server.");

        // A second start reuses the existing server object but stops it first, so port and
        // listener are applied to a stopped server before it starts again.
        if (mHttpServer == null) {
            mHttpServer = new HiHttpServer();
        } else {
            mHttpServer.stopServer();
        }
        /**
         * http message handler listener.
         */
        HiHttpRecvMsgListener mHiHttpMsglistener = new HiHttpRecvMsgListener() {

            @Override
            public String onHttpMsgReceived(byte[] msg, String remoteIP) {
                // Stays null if the handler throws one of the three caught exceptions, which sends
                // those cases to the default reply below.
                String response = null;

                try {
                    response = mMsgHandler.handleByteArray(msg);
                } catch (ParserConfigurationException e) {
                    LogTool.e("Parser Configuration Exception.");
                } catch (SAXException e) {
                    LogTool.e("Message parse exception.");
                } catch (IOException e) {
                    LogTool.e("IO Exception.");
                }
                // The HTTP reply is never null here: a handler that returns null or throws a
                // caught exception gets the fixed defaultResponse action with retFlag no.
                if (response == null) {
                    response = DEFAULT_RESPONSE_ACTION;
                    LogTool.e("error_response in http server.");
                }
                return response;
            }
        };
        // Port and listener are set before startServer so the server comes up on mPort with this
        // listener already in place.
        mHttpServer.debugOff();
        mHttpServer.setServerPort(mPort);
        mHttpServer.setHttpRecvMsgListener(mHiHttpMsglistener);
        mHttpServer.startServer();
    }

    /**
     * stop http server.
     */
    private void stopHttpServer() {
        if (null != mHttpServer) {
            mHttpServer.stopServer();
            // Clearing the field makes the next start build a fresh server instead of restarting
            // this one, and a second stop call does nothing.
            mHttpServer = null;
        }
    }
}
