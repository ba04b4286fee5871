package com.hikvision.multiscreen.http;

/**
 * @Class name HiHttpRecvMsgListener
 * @Description Receive the news callback interface
 */
public interface HiHttpRecvMsgListener {
    /**
     * <p>
     * accept the message call this function, then parsing the message and
     * business processing, and returns the process results to the request.
     * </p>
     * 
     * @param mMessage
     *            Accept incoming JSON message
     * @param mSource
     *            Message Source IP Address
     * @return the process result returned to the request
     */
    String onHttpMsgReceived(byte[] mMessage, String mSource);
}
