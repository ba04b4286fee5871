/*
 * Media-control message with head type 773, sent from one side and parsed by the other. Its body
 * holds media type, control command, current time and total time as four ints, then a
 * length-prefixed UTF-8 URL. Because getBytes returns null, sending goes through the overridden
 * sendOutputMsg, which writes the head and then streams the body directly.
 */
package com.hikvision.multiscreen.protocol.message;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 影音播放
 */
public class PlayMediaMessage extends PushMessage {
	public static final int MEDIA_TYPE_VEDIO = 1;// 视频文件
	public static final int MEDIA_TYPE_AUDIO = 2;// 音频文件
	public static final int MEDIA_TYPE_IMAGE = 3;// 图片文件

	public static final int CONTROL_PLAY = 0;//播放
	public static final int CONTROL_PAUSE = 1;//暂停
	public static final int CONTROL_STOP = 2;//停止
	public static final int CONTROL_SEEK = 3;//拖放
	public static final int CONTROL_REPLAY = 4;//重新播放
	public static final int CONTROL_DIS_TIME = 8;//总的时长

	private int mMediaType;//媒体文件类型
	/**
	 * Defaults to CONTROL_PLAY, so isPlaying is true until another control is set.
	 */
	private int mControl = CONTROL_PLAY;//媒体文件控制命令
	
	private int mTime = 0;//当前时间
	private int mAllTime = 0;//总时间
	private String mUrl;//播放路径。

	public PlayMediaMessage() {
		PushMessageHead phHead = new PushMessageHead();
		phHead.setType(773);
		setHead(phHead);
	}

	public void setMediaType(int type) {
		mMediaType = type;
	}

	public int getMediaType() {
		return mMediaType;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}
	
	public boolean isPlaying(){
	    return mControl == CONTROL_PLAY;
	}
	
	public int getControl() {
	    return mControl;
    }

    public void setControl(int control) {
	    mControl = control;
    }
    
	public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        mTime = time;
    }

    public int getAllTime() {
        return mAllTime;
    }

    public void setAllTime(int allTime) {
        this.mAllTime = allTime;
    }

    @Override
	public void sendOutputMsg(DataOutputStream out) throws IOException {
	    // With no head, nothing at all is written.
	    if(mHead!=null){
	        int headlength = mHead.getBytes().length;
	        ByteBuffer buffer = ByteBuffer.allocate(headlength);
	        buffer.put(mHead.getBytes());
	        out.write(buffer.array());
	        // The body goes straight to the stream after the head, because getBytes has no byte
	        // form for the base class to append.
	        sendBody(out);
	    }
	}
    
    @Override
    public void sendBody(DataOutputStream out) throws IOException {
    	Log.i("PushServer", "write body");
        out.writeInt(mMediaType);
        out.writeInt(mControl);
        out.writeInt(mTime);
        out.writeInt(mAllTime);
		// A null URL is sent as length 0; an empty string also gives length 0, and both read back
		// as null.
		if(mUrl !=null){
			byte[] data = mUrl.getBytes("UTF-8");
			out.writeInt(data.length);
			out.write(data);
		}else{
			out.writeInt(0);
		}
        // Flushes so the whole message leaves the buffer without waiting for more writes.
        out.flush();
    }

    @Override
    public void readBody(DataInputStream in) throws IOException {
    	Log.i("PushServer", "read body");
        mMediaType = in.readInt();
        mControl = in.readInt();
        mTime = in.readInt();
        mAllTime = in.readInt();
		int len = in.readInt();
		if (len > 0) {
			// The buffer is capped at 8192 bytes, so long URLs are read in pieces: length 20000
			// reads 8192, 8192 and then 3616 bytes.
			int chunk = Math.min(len, 8192);
			ByteArrayOutputStream data = new ByteArrayOutputStream(chunk);
			int p = 0;
			byte[] buf = new byte[chunk];
			while (p < len) {
				// read only the bytes still missing
				int c = in.read(buf, 0, Math.min(buf.length, len - p));
				if (c < 0) {
					// The stream ended before the declared length arrived, so partial data is not
					// decoded.
					throw new EOFException();
				}
				data.write(buf, 0, c);
				p += c;
			}
			mUrl = new String(data.toByteArray(), "UTF-8");
		} else {
			mUrl = null;
		}
    }

    @Override
    public byte[] getBytes() {
        // Returns no byte form; callers must send through sendOutputMsg or sendBody.
        return null;
    }

}
