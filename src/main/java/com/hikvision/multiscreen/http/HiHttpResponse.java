/*
 * Holds an HTTP status code with either a text message or a byte body, and the constructor that is
 * used decides which one is filled. The defaults are status 0, a null text message and an empty
 * byte array, so getMessage returns null only after null is passed to setMessage.
 */
package com.hikvision.multiscreen.http;

public class HiHttpResponse {
    private int mStatusCode = 0;
    private String mResponseMessage = null;
    private byte[] mMessage = new byte[0];

    public HiHttpResponse() {
    }

    public HiHttpResponse(int statusCode, String responseMessage) {
        this.setStatusCode(statusCode);
        this.setResponseMessage(responseMessage);
    }

    public HiHttpResponse(int statusCode, byte[] responseMessage) {
        this.setStatusCode(statusCode);
        this.setMessage(responseMessage);
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setResponseMessage(String responseMessage) {
        mResponseMessage = responseMessage;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    public void setMessage(byte[] responseMessage) {
        mMessage = responseMessage;
    }

    public byte[] getMessage() {
        return mMessage;
    }
}
