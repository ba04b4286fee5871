package com.hikvision.multiscreen.protocol.utils;

/**
 * VIME status definitions.
 */
public class VImeStatusDefine {

	/**
	 * State of the VIME state machine.
	 */
	public enum VimeStatus {
	}
}
