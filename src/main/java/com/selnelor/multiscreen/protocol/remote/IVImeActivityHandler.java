/*
 * Callbacks for ending input (by server or self), opening or closing a switch, and handling an
 * input Action.
 */
package com.selnelor.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.message.Action;

public interface IVImeActivityHandler {
	
	public void endInputByServer();

	public void endInputBySelf();

	public void closeVimeSwitch();
	
	public void openVimeSwitch();
	
	public void callInput(Action action);
}
