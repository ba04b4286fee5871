/*
 * Base for push messages: each holds a head, and subclasses define how the body is written to,
 * read from or rendered as bytes. sendOutputMsg joins the head bytes and getBytes into one write,
 * so a subclass that returns null from getBytes sends the head only unless it overrides sending.
 */
package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 推送消息
 */
public abstract class PushMessage {

	protected PushMessageHead mHead;

	public void setHead(PushMessageHead phHead) {
		this.mHead = phHead;
	}

	public PushMessageHead getHead() {
		return mHead;
	}
	
	public void sendOutputMsg(DataOutputStream out) throws IOException{
        if (mHead != null) {
            int headlength = mHead.getBytes().length;
            int contentlength = 0;
            // Null or empty body bytes mean only the head is written.
            if(getBytes()!=null){
                contentlength = getBytes().length;
            }
            
            // The head and body are combined into one buffer so they go out in a single write
            // call.
            ByteBuffer buffer = ByteBuffer.allocate(headlength + contentlength);
            buffer.put(mHead.getBytes());
            if(contentlength>0){
                buffer.put(getBytes());
            }
            out.write(buffer.array());
        }
    }

	public abstract void sendBody(DataOutputStream out) throws IOException;

	public abstract void readBody(DataInputStream in) throws IOException;
	
	public abstract byte[] getBytes();
	
	
}
