/*
 * Routes messages received by a PushServer on its default port to handlers registered by message
 * type. getInstance creates the single instance on first use, and start registers it as the
 * server's handler and starts listening. handle looks up the handler for the message head's type
 * and returns that handler's reply, or null when no handler is registered. stop shuts the server
 * down and drops every handler.
 */
package com.hikvision.videoboxtools.service;

import android.annotation.SuppressLint;

import com.hikvision.multiscreen.protocol.message.PushMessage;
import com.hikvision.multiscreen.protocol.server.PushMessageHandler;
import com.hikvision.multiscreen.protocol.server.PushServer;

import java.util.HashMap;
import java.util.Map;

public class PushServerService implements PushMessageHandler {
	private static PushServerService pushService;
	private Map<Integer, OnHandlePushMessage> handler;
	
	@SuppressLint("UseSparseArrays")
	private PushServerService() {
		handler = new HashMap<Integer, PushServerService.OnHandlePushMessage>();
	}
	
	public static PushServerService getInstance() {
		if(pushService == null) {
			pushService = new PushServerService();
		}
		return pushService;
	}
	
	/**
	 * Created along with the instance, so the server object exists before start is called.
	 */
	private PushServer server = new PushServer(PushServer.DEFAULT_LISTEN_PORT);
	
	public void start() {
		server.setMessageHandler(this);
		server.start();
	}
	
	public void stop() {
		server.stop();
		handler.clear();
	}
	
	public void addHandler(Integer type, OnHandlePushMessage h) {
		// One handler per type; adding another for the same type replaces the earlier one.
		handler.put(type, h);
	}
	
	public void removeHandler(Integer type) {
		handler.remove(type);
	}
	
	@Override
	public PushMessage handle(PushMessage msg) {
		int type = msg.getHead().getType();
		OnHandlePushMessage oh = handler.get(type);
		return oh != null ? oh.handle(msg) : null;
	}
	
	public interface OnHandlePushMessage {
		public PushMessage handle(PushMessage msg);
	}
}
