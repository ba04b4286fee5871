/*
 * Callbacks for opening or closing the input switch, starting input from an action, and ending
 * input from either side.
 */
package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.message.Action;

/**
 * 状态机事件接口 <br/>
 */
public interface IVImeActivityHandler {
	public void openVimeSwitch();

	public void closeVimeSwitch();

	public void callInput(Action action);

	public void endInputByServer();

	public void endInputBySelf();
}
