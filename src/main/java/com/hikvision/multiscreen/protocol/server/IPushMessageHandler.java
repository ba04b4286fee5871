package com.hikvision.multiscreen.protocol.server;

import com.hikvision.multiscreen.protocol.message.PushMessage;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * PushMessage handle call for external
 * 
 */
public interface IPushMessageHandler {

    /**
     * To handle the PushMessage
     * 
     * @param request the request package
     * @return ResponsePackage.
     */
    PushMessage handle(PushMessage request);
    
    public String handleByteArray(byte[] dataByte) throws ParserConfigurationException, SAXException, IOException;
}
