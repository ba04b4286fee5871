/*
 * Input-method switch request with head type 1002 and an empty body. Sending through the inherited
 * sendOutputMsg writes only the head, since getBytes returns null. The command string is held in
 * memory and never serialized.
 */
package com.hikvision.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 输入法切换的消息请求报文
 */
public class SwitchRequestMessage extends PushMessage {
	
	private String mCommand = null;
	
	public SwitchRequestMessage() {
		PushMessageHead phHead = new PushMessageHead();
		phHead.setType(1002);
		setHead(phHead);
	}

	public String getCommand() {
		return mCommand;
	}

	@Override
    public void sendBody(DataOutputStream out) throws IOException {
	}

    @Override
    public void readBody(DataInputStream in) throws IOException {
    }

    public void setCommand(String command) {
        mCommand = command;
    }

    @Override
    public byte[] getBytes() {
        return null;
    }

   
	
}
