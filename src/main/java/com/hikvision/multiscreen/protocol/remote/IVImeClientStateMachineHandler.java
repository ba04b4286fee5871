/*
 * Contract for a client input state machine: set it up from a driver message, feed later messages
 * to move it on, and read its current status.
 */
package com.hikvision.multiscreen.protocol.remote;

import com.hikvision.multiscreen.protocol.utils.VImeStateMachineDriverMessage;
import com.hikvision.multiscreen.protocol.utils.VImeStatusDefine;

/**
 * 状态机事件处理接口 <br />
 */
public interface IVImeClientStateMachineHandler {

	public boolean initVimeMachine(VImeStateMachineDriverMessage msg);

	/**
	 * Returns the status reached after applying the message.
	 */
	public VImeStatusDefine.VimeStatus updateVimeStatus(VImeStateMachineDriverMessage msg);

	public VImeStatusDefine.VimeStatus getVimeStatus();
}
