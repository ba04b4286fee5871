/*
 * Sends one text message as a UTF-8 XML POST body to the root path of a single host and port, and
 * wraps the reply in a HiHttpResponse. Each call opens its own connection and disconnects it in
 * the finally block, so one client can send many requests in turn. Host, port and timeout are set
 * once in the constructor.
 */
package com.hikvision.multiscreen.http;

import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one message to http://host:port/ and returns the reply's status and body.
 */
public class HiHttpClient {

    private String mHost;
    private int mPort;
    private int mTimeout;

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public HiHttpClient(String host, int port, int timeout) {
        mHost = host;
        mPort = port;
        mTimeout = timeout;
    }

    /**
     * Never returns null. When no reply arrives (no connection, timeout), the status is 0 and the
     * message null.
     */
    public HiHttpResponse sendRequest(String msg) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http", mHost, mPort, "/").openConnection();
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // The message is encoded before streaming mode is set because
            // setFixedLengthStreamingMode needs the byte count, not the character count; non-ASCII
            // text has more bytes than chars.
            byte[] body = msg.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int status = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream because getInputStream
            // throws for them; getErrorStream may return null when there is no body, which leaves
            // the reply empty.
            InputStream in = (status < HttpURLConnection.HTTP_BAD_REQUEST) ? conn.getInputStream()
                    : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0;) {
                    reply.write(buf, 0, n);
                }
                in.close();
            }
            return new HiHttpResponse(status, reply.toString("UTF-8"));
        } catch (IOException e) {
            LogTool.e("http request to " + mHost + ":" + mPort + " failed: " + e.getMessage());
            return new HiHttpResponse();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
