/*
 * Wraps a NanoHTTPD server that hands every request body and caller address to one
 * HiHttpRecvMsgListener and sends the listener's string back as XML. Set the port and listener
 * before startServer, which reads them when it builds the server. stopServer drops the instance,
 * so a later startServer builds a new one. The debug flag is read on each request, so it can be
 * switched while the server runs.
 */
package com.hikvision.multiscreen.http;

import com.hikvision.multiscreen.protocol.utils.LogTool;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * HTTP server on a port: each request's body goes to the listener, whose answer is the response
 * body. A listener failure is answered with status 500.
 */
public class HiHttpServer {

    private static final String MIME_XML = "text/xml; charset=UTF-8";

    private int mPort = 0;
    private HiHttpRecvMsgListener mListener = null;
    private boolean mDebug = false;
    private NanoHTTPD mServer = null;

    public void setServerPort(int port) {
        mPort = port;
    }

    public void setHttpRecvMsgListener(HiHttpRecvMsgListener listener) {
        mListener = listener;
    }

    /**
     * Logs each request and response body.
     */
    public void debugOn() {
        mDebug = true;
    }

    public void debugOff() {
        mDebug = false;
    }

    /**
     * Serves on daemon threads; a port that cannot be bound is logged.
     */
    public void startServer() {
        mServer = new NanoHTTPD(mPort) {
            @Override
            public Response serve(IHTTPSession session) {
                return answer(session);
            }
        };
        try {
            mServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            LogTool.e("http server on port " + mPort + " failed: " + e.getMessage());
        }
    }

    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
    }

    private NanoHTTPD.Response answer(NanoHTTPD.IHTTPSession session) {
        try {
            String length = session.getHeaders().get("content-length");
            // The body is sized from the content-length header, which NanoHTTPD stores under a
            // lower-case key. With no header the body is empty; a non-numeric value throws and is
            // answered with 500.
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
            // readFully blocks until that many bytes arrive; a stream that ends early throws
            // EOFException, which is also answered with 500.
            new DataInputStream(session.getInputStream()).readFully(body);
            String remoteIp = session.getRemoteIpAddress();
            if (mDebug) {
                LogTool.d("http request from " + remoteIp + ": " + new String(body, "UTF-8"));
            }
            // If no listener was set, this throws NullPointerException, and the catch turns it
            // into a 500 reply.
            String reply = mListener.onHttpMsgReceived(body, remoteIp);
            if (mDebug) {
                LogTool.d("http response: " + reply);
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, MIME_XML, reply);
        } catch (Exception e) {
            LogTool.e("http request failed: " + e);
            // String.valueOf keeps the body non-null when the exception has no message; the body
            // is then the text null.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }
}
