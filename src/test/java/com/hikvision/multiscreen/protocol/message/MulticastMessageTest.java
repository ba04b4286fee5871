/*
 * Checks MulticastMessage's byte layout and parsing without a network: the size and field order of
 * a bare request, a response round trip, and rejection of a truncated datagram.
 */
package com.hikvision.multiscreen.protocol.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.EOFException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class MulticastMessageTest {

	@Test
	public void discoveryRequestLayoutRoundTrips() throws Exception {
		MulticastMessage request = new MulticastMessage();
		request.mRequestId = 0x0102030405060708L;
		request.mType = MulticastMessage.TYPE_REQUEST;
		byte[] bytes = request.getBytes();
		// 20 = 8 for the request id plus three 4-byte ints, read big-endian, which is ByteBuffer's
		// default order.
		assertEquals(20, bytes.length);
		ByteBuffer in = ByteBuffer.wrap(bytes);
		assertEquals(0x0102030405060708L, in.getLong());
		assertEquals(1, in.getInt());
		assertEquals(0, in.getInt());
		assertEquals(0, in.getInt());

		MulticastMessage reply = new MulticastMessage();
		reply.mRequestId = 7;
		reply.mType = MulticastMessage.TYPE_RESPONSE;
		reply.mBody = "R1".getBytes("UTF-8");
		reply.mDeviceName = "Box/R1-100/123456789";
		MulticastMessage read = MulticastMessage.fromByteArray(reply.getBytes());
		assertEquals(7, read.mRequestId);
		assertEquals(2, read.mType);
		assertArrayEquals(reply.mBody, read.mBody);
		assertEquals("Box/R1-100/123456789", read.mDeviceName);
		// A request sent with no body parses back with a null mBody, not an empty array.
		assertNull(MulticastMessage.fromByteArray(request.getBytes()).mBody);
	}

	@Test(expected = EOFException.class)
	public void declaredBodyLongerThanDatagramIsRejected() throws Exception {
		ByteBuffer bad = ByteBuffer.allocate(22);
		// 22 bytes: a 20-byte header whose last int declares 100, then only 2 bytes, so the reader
		// runs out and must throw EOFException.
		bad.putLong(1).putInt(2).putInt(0).putInt(100).put(new byte[2]);
		MulticastMessage.fromByteArray(bad.array());
	}
}
