/*
 * Contract for message bodies written to a data stream and read back, with readBody returning an
 * int whose meaning implementers define.
 */
package com.hikvision.multiscreen.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract interface ServiceDiscoveryHandler {
	public abstract void sendBody(DataOutputStream out) throws IOException;

	public abstract int readBody(DataInputStream in) throws IOException;
}
