package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.message.Action;

/**
 * 添加一个监听器，方便获取响应对象 <br />
 */
public interface AccessControlActionListener {
	/**
	 * 经过发送消息后，等待获得对方响应结果
	 * 
	 * @param mAction
	 *            需要发送消息指令
	 * @return 对方响应结果
	 */
	public Action onRequestAction(Action mAction);
}
