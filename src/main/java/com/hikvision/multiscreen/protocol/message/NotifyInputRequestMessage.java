/*
 * Carries the input-method notification exchanged between a set-top box and a phone, under head
 * type 1003. The int notifyType decides which fields go into the body. readBody parses a body in
 * the same layout that sendBody and getBytes produce. The layout is the 4-byte type, then for
 * INPUT_START a 4-byte input type plus a length-prefixed UTF-8 string, and for INPUT_PHONE_TEXT a
 * length-prefixed UTF-8 string. The two end types carry nothing after the type.
 */
package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * 通知输入消息
 */
public class NotifyInputRequestMessage extends PushMessage {

    //输入法类型
    public static final int INPUT_START = 0;
    public static final int INPUT_STB_END = 1;
    public static final int INPUT_PHONE_END = 2;
    public static final int INPUT_PHONE_TEXT = 3;
    public static final int INPUT_ERROR = 4;
    
    /**
     * The limit applies to the UTF-8 byte count, not the character count; a longer string is sent
     * as length 0 with no bytes.
     */
    public static final int MAX_CONTENT_LENGTH = 8*1024;//最长8K

    /**
     * Kept only through the getter and setter; it is never written to or read from the stream.
     */
    public String mCommand;
    public String deviceIP = null;//设备IP地址
    /**
     * Defaults to INPUT_ERROR, so a message whose type was never set serializes as the 4-byte
     * error code alone.
     */
    public int notifyType = INPUT_ERROR;//通知输入的类型
    /**
     * Serialized only when notifyType is INPUT_START.
     */
    public int stbInputType;//机顶盒端输入法类型
    public String stbInputInitialContext = null;//机顶盒端输入法初始状态显示的字符串
    public String phoneInputChangedContext = null;//手机端输入法的用户输入的字符串。

    public NotifyInputRequestMessage() {
        PushMessageHead phHead = new PushMessageHead();
        phHead.setType(1003);
        setHead(phHead);
    }

    public String getCommand() {
        return mCommand;
    }

    @Override
    public void readBody(DataInputStream in) throws IOException {
        // The type is read first because it selects which fields follow in the body.
        notifyType = in.readInt();
        
        switch (notifyType) {
            case INPUT_START:
                stbInputType = in.readInt();
                int len = in.readInt();
                // A zero, negative or over-limit length leaves the initial text null.
                if(len>0 && len<=MAX_CONTENT_LENGTH){
                    byte[] smBody = new byte[len];
                    in.read(smBody);//读取字符串本身
                    stbInputInitialContext = new String(smBody, "UTF-8");
                }else{
                    stbInputInitialContext = null;
                }
                
                break;

            // Both end notifications have no payload after the type.
            case INPUT_STB_END:
                
                break;

            case INPUT_PHONE_END:
                
                break;

            case INPUT_PHONE_TEXT:
                int phoneTextLength = in.readInt();
                if(phoneTextLength>0 && phoneTextLength<=MAX_CONTENT_LENGTH){
                    byte[] smBody = new byte[phoneTextLength];
                    in.read(smBody);//读取字符串本身
                    phoneInputChangedContext = new String(smBody, "UTF-8");
                }else{
                    phoneInputChangedContext = null;
                }
                
                break;

            default:
                // An unknown type is replaced by INPUT_ERROR and nothing further is read.
                notifyType = INPUT_ERROR;
                break;
        }
        
    }

    @Override
    public void sendBody(DataOutputStream out) throws IOException {

        
        out.writeInt(notifyType);
        byte[] context = null;
        
        
        switch (notifyType) {
            case INPUT_START:
                out.writeInt(stbInputType);
                int len = 0;
                // A null string and a string over the limit both produce length 0, which readBody
                // turns back into null.
                if (stbInputInitialContext != null) {
                    try {
                        context = stbInputInitialContext.getBytes("UTF-8");
                        if(context!=null && context.length<=MAX_CONTENT_LENGTH){
                            len = context.length;
                        }else{
                            len = 0;
                        }
                    } catch (UnsupportedEncodingException e) {}
                }
                
                // Example: stbInputInitialContext "abc" writes the length 3 and then the three
                // bytes.
                out.writeInt(len);
                if(len>0){
                    out.write(context);
                }
                break;

            case INPUT_STB_END:
                
                break;

            case INPUT_PHONE_END:
                
                break;

            case INPUT_PHONE_TEXT:
                
                int phoneLen = 0;
                // The same rule as INPUT_START applies: null or over-limit text is sent as length
                // 0 with no payload.
                if (phoneInputChangedContext != null) {
                    try {
                        context = phoneInputChangedContext.getBytes("UTF-8");
                        if(context!=null && context.length<=MAX_CONTENT_LENGTH){
                            phoneLen = context.length;
                        }else{
                            phoneLen = 0;
                        }
                    } catch (UnsupportedEncodingException e) {}
                }
                
                out.writeInt(phoneLen);
                if(phoneLen>0){
                    out.write(context);
                }
                break;

            default:
                notifyType = INPUT_ERROR;
                break;
        }
        
    }

    public void setCommand(String command) {
        mCommand = command;
    }

    @Override
    public byte[] getBytes() {
        
        // The size is counted before allocation so the ByteBuffer fits the payload exactly.
        int arrayLength = 0;
        arrayLength += 4;//序列化NotifyType
        
        ByteBuffer array = null;
        
        switch (notifyType) {
            case INPUT_START:
                byte[] context = null;
                arrayLength += 4;
                int len = 0;
                if(stbInputInitialContext != null){
                    try {
                        context = stbInputInitialContext.getBytes("UTF-8");
                        if (context != null && context.length <= MAX_CONTENT_LENGTH) {
                            len = context.length;
                        } else {
                            len = 0;
                        }
                    } catch (UnsupportedEncodingException e) {}
                }
                arrayLength += 4;
                // Example: INPUT_START with text "abc" allocates 4 (type) + 4 (input type) + 4
                // (length) + 3 = 15 bytes.
                array = ByteBuffer.allocate(arrayLength + len);
                
                array.putInt(notifyType);
                array.putInt(stbInputType);
                array.putInt(len);
                if(len>0)
                    array.put(context);
                break;

            case INPUT_STB_END:
                // End notifications are exactly the 4-byte type.
                array = ByteBuffer.allocate(arrayLength);
                array.putInt(notifyType);
                break;

            case INPUT_PHONE_END:
                array = ByteBuffer.allocate(arrayLength);
                array.putInt(notifyType);
                break;

            case INPUT_PHONE_TEXT:
                byte[] phonetext = null;
                int phoneLen = 0;
                if(phoneInputChangedContext != null){
                    try {
                        phonetext = phoneInputChangedContext.getBytes("UTF-8");
                        if (phonetext != null && phonetext.length <= MAX_CONTENT_LENGTH) {
                            phoneLen = phonetext.length;
                        } else {
                            phoneLen = 0;
                        }
                    } catch (UnsupportedEncodingException e) {}
                }
                
                arrayLength += 4;
                // Example: phone text "hi" allocates 4 (type) + 4 (length) + 2 = 10 bytes.
                array = ByteBuffer.allocate(arrayLength + phoneLen);
                array.putInt(notifyType);
                array.putInt(phoneLen);
                if(phoneLen>0)
                    array.put(phonetext);
                break;

            default:
                // Unknown types are normalized to INPUT_ERROR and encoded as that code alone.
                notifyType = INPUT_ERROR;
                array = ByteBuffer.allocate(arrayLength);
                array.putInt(notifyType);
                break;
        }
        
        
        // ByteBuffer writes big-endian ints, as DataOutputStream does, so this array matches
        // sendBody's output for the same field values.
        return array.array();
    }

}
