package com.hikvision.multiscreen.protocol.server;

import com.hikvision.multiscreen.protocol.message.PushMessage;

/**
 * PushMessage handle call for external
 * 
 */
public interface PushMessageHandler {

    /**
     * To handle the PushMessage
     * 
     * @param request the request package
     * @return ResponsePackage.
     */
    PushMessage handle(PushMessage request);
}
