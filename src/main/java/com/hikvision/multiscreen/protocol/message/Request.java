package com.hikvision.multiscreen.protocol.message;

/**
 * 请求消息
 */
public abstract class Request {

	/**
	 * Each request starts with its own new head object.
	 */
	protected MSGHeadObject head = new MSGHeadObject();

		
	public MSGHeadObject getHead() {
		return head;
	}

	public abstract byte[] getBytes();
}
