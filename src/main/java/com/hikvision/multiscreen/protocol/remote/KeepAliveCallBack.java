package com.hikvision.multiscreen.protocol.remote;

//长连接回掉事件
public interface KeepAliveCallBack {
	/**
	 * 处理连接结果
	 * 
	 * @param connect
	 *            连接状态，true,有连接
	 */
	public void handleConnectResult(boolean connect);
}
