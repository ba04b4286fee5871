/*
 * Reply to a media-play message carrying a result code plus current and total time as three ints.
 * sendBody and getBytes produce the same 12-byte big-endian layout, and readBody parses it back in
 * the same order.
 */
package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 影音播放响应
 */
public class PlayMediaResponseMessage extends PushMessage {
	private int mCode = 0;	// 应答code
    private int mTime = 0;//当前时间
    private int mAllTime = 0;//总时间

	/**
	 * Sets no head, so the inherited sendOutputMsg writes nothing until setHead is called.
	 */
	public PlayMediaResponseMessage() {
	}

	public void setCode(int code) {
		this.mCode = code;
	}

	public int getCode() {
		return mCode;
	}

    public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        this.mTime = time;
    }
    
    public int getAllTime() {
        return mAllTime;
    }

    public void setAllTime(int allTime) {
        this.mAllTime = allTime;
    }

    @Override
    public void sendBody(DataOutputStream out) throws IOException {
        out.writeInt(mCode);
        out.writeInt(mTime);
        out.writeInt(mAllTime);
        out.flush();
    }

    @Override
    public void readBody(DataInputStream in) throws IOException {
        mCode = in.readInt();
        mTime = in.readInt();
        mAllTime = in.readInt();
    }

    @Override
    public byte[] getBytes() {
        // There are three 4-byte ints, code, time and total, always in that order.
        ByteBuffer array = ByteBuffer.allocate(4 + 4 + 4);
        array.putInt(mCode);
        array.putInt(mTime);
        array.putInt(mAllTime);
        return array.array();
    }

}
