/*
 * Encodes and decodes the discovery wire message and serves both ends of the exchange. A message
 * is a 16-byte header (long request id, int type, int reserve) followed by a 4-byte body length
 * and that many body bytes, all big-endian as ByteBuffer and DataInputStream default to; getBytes
 * writes it and fromInputStream reads it. On the server side process reads one message and answers
 * a TYPE_REQUEST with the service XML built at construction, anything else with an empty
 * TYPE_RESPONSE; on the client side updateDeviceByPostRequest sends an empty TYPE_REQUEST and
 * parses the reply's XML into mDeviceInfo. The mType and mBody fields hold outgoing state, set
 * just before each getBytes call.
 */
package com.selnelor.multiscreen.protocol.message;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.ServiceDiscoveryHandler;
import com.hikvision.multiscreen.protocol.ServiceInfo;
import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceServiceMessage {
    /**
     * Type codes travel in the int that follows the request id.
     */
    public static int TYPE_REQUEST = 1;
    public static int TYPE_RESPONSE = 2;
    /**
     * 8 bytes of request id plus 4 of type plus 4 of reserve.
     */
    private static int MESSAGE_HEAD_SIZE = 16;
    
    public static final String DEFAULT_DEVICE_NAME = "STB";
    
    private DeviceInfo mDeviceInfo = null;
    private String mDeviceName = DEFAULT_DEVICE_NAME;
    /**
     * Stays empty with the DeviceInfo constructor, so that instance would answer a request with an
     * empty body.
     */
    private String mServiceInfoXML = "";
    
    /**
     * Never changed here, so outgoing messages carry request id 0 and reserve 0.
     */
    public long mRequestId = 0;
    public int mType = 0;
    public int mReserve = 0;
    public byte[] mBody = null;
    
    /**
     * sendBody turns the service XML into the body of a TYPE_RESPONSE and writes it; readBody
     * reads one whole message but hands back only its type, dropping the body.
     */
    private ServiceDiscoveryHandler mServiceDiscoveryHandler = new ServiceDiscoveryHandler(){
    	public void sendBody(DataOutputStream outputStream) throws IOException {
    		//if type of message is request,that means new stb, send xml
    		mType = TYPE_RESPONSE;
    		String xml = mServiceInfoXML;
    		// Sized in UTF-8 bytes, not characters; a non-ASCII character such as 'é' takes two
    		// bytes.
    		ByteBuffer buf = ByteBuffer.allocate(xml.getBytes("UTF-8").length);
			buf.put(xml.getBytes("UTF-8")); 
			mBody = buf.array();
			
			outputStream.write(getBytes());
			outputStream.flush();
		}
		
		public int readBody(DataInputStream in) throws IOException {		
			DeviceServiceMessage msg = fromInputStream(in);
			return msg.mType;
		}
    };
    
    public DeviceServiceMessage(DeviceInfo deviceInfo){
    	this.mDeviceInfo = deviceInfo;
    }
    
    /**
     * fromInputStream also calls this with empty strings, so every decode builds a throwaway XML
     * list.
     */
    public DeviceServiceMessage(String ip, String deviceName){
    	this.mDeviceInfo = new DeviceInfo(ip);
    	this.mServiceInfoXML = getServicesBySetName(deviceName);
    	this.mDeviceName = deviceName;
    }
    
    /**
     * Handles exactly one exchange; closing the socket's streams at the end closes the socket too.
     */
    public void process(Socket socket) throws IOException{
    	DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        int msgType = mServiceDiscoveryHandler.readBody(in);

        if(msgType == TYPE_REQUEST){
			mServiceDiscoveryHandler.sendBody(out);

        }else{
        	// when receive response or unknown request, send empty message with type = TYPE_RESPONSE
            mType = TYPE_RESPONSE;
            mBody = null;
            
    		out.write(getBytes());
    		out.flush();

        }
        in.close();
        out.close();
    }
    
    /**
     * The request is 20 bytes: header plus a zero length. The reply's body is decoded as UTF-8
     * before parsing.
     */
    public void updateDeviceByPostRequest(Socket socket) throws IOException{
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
            
        //request
        this.mType = TYPE_REQUEST;
        this.mBody = null;
        
        out.write(getBytes());
        out.flush();
        
        //response 
        DeviceServiceMessage msg = DeviceServiceMessage.fromInputStream(in);
    	String xml = new String(msg.mBody, "UTF-8");
    	
    	// Parse failures are logged inside getDeviceInfoFromXML, so services found before an error
    	// stay added.
    	getDeviceInfoFromXML(this.mDeviceInfo, xml);
    	
    	out.close();
        in.close();
    }
    
    public void setDeviceIp(String deviceIp){
    	if(this.mDeviceInfo == null){
    		this.mDeviceInfo = new DeviceInfo(deviceIp);
    	}else{
    		this.mDeviceInfo.setDeviceIP(deviceIp);
    	}
    }
    
    public DeviceInfo getDeviceInfo(){
    	return this.mDeviceInfo;
    }
    
    public void setDeviceName(String deviceName){
    	this.mDeviceName = deviceName;
    }
    
    public String getDeviceName(){
    	return this.mDeviceName;
    }
    
    public String getServicesXML(){
    	return mServiceInfoXML;
    }
    
	/**
	 * Example: a 5-byte body gives 16 + 4 + 5 = 25 bytes; a null body gives 20 bytes ending in
	 * length 0.
	 */
	public byte[] getBytes(){
	    ByteBuffer buf = ByteBuffer.allocate(MESSAGE_HEAD_SIZE);
		buf.putLong(mRequestId);
		buf.putInt(mType);
		buf.putInt(mReserve);
		
		ByteBuffer buf1;
		if(this.mBody != null){
			int dataLen = MESSAGE_HEAD_SIZE + 4 + mBody.length;
			buf1 = ByteBuffer.allocate(dataLen);
			buf1.put(buf.array());
			buf1.putInt(mBody.length);
			buf1.put(mBody);
		}else{
			int dataLen = MESSAGE_HEAD_SIZE + 4;
			buf1 = ByteBuffer.allocate(dataLen);
			buf1.put(buf.array());
			buf1.putInt(0);
		}	
		return buf1.array();
	}
	
	/**
	 * A stream that ends inside the header makes a read throw EOFException; a length of zero or
	 * less leaves the body null.
	 */
	public static DeviceServiceMessage fromInputStream(DataInputStream in) throws IOException{
		DeviceServiceMessage msg = new DeviceServiceMessage("", "");
		msg.mRequestId = in.readLong();
		msg.mType = in.readInt();
		msg.mReserve = in.readInt();
		int len = in.readInt();

		if(len > 0){
			msg.mBody = readBody(in, len);
		}else{
			msg.mBody = null;
		}
		return msg;
	}
	
	/**
	 * Reads in chunks of at most 1024 bytes: len 2500 takes at least 1024, 1024 and 452. At end of
	 * stream it stops and returns only the bytes received, so the result can be shorter than len.
	 */
	private static byte[] readBody(DataInputStream in, int len) throws IOException{
		byte[] chunk = new byte[Math.min(len, 1024)];
		ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while(remaining > 0){
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if(n < 0){
				break;
			}
			body.write(chunk, 0, n);
			remaining -= n;
		}
		return body.toByteArray();
	}
    
    /**
     * A parser that rejects a feature keeps its default, and parsing goes ahead.
     */
    private static void setParserFeature(SAXParserFactory factory, String feature, boolean value)
    {
    	try {
    		factory.setFeature(feature, value);
    	} catch (Exception e) {
    		// the parser doesn't support this feature
    	}
    }
    
    private void getDeviceInfoFromXML(final DeviceInfo info, String xml)
    {
    	SAXParserFactory factory = SAXParserFactory.newInstance();
    	// refuse doctypes and external entities in the received XML
    	setParserFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
    	setParserFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
    	setParserFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
    	
    	try {
			SAXParser parser = factory.newSAXParser();
			
			// getBytes here uses the platform default charset, not UTF-8.
			ByteArrayInputStream sIn = new ByteArrayInputStream(xml.getBytes());
			
			parser.parse(sIn, new DefaultHandler(){							
				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					super.characters(ch, start, length);
				}

				@Override
				public void endDocument() throws SAXException {	
				}

				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
				}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					// A port of -1 marks the device-name entry; every other port registers a
					// service. An entry with a missing or non-numeric port is skipped.
					if(qName.equals("Service")){
						String name = attributes.getValue("name");
				    	String port = attributes.getValue("port");
				    	try {
				    		// Checked once here so a null or non-numeric port returns before any
				    		// service is added.
				    		Integer.parseInt(port);
				    	} catch (NumberFormatException e) {
				    		return;
				    	}
				    	
				    	if(Integer.parseInt(port) != -1){
				    		ServiceInfo sInfo = new ServiceInfo();
				    		sInfo.setServiceName(name);
				    		sInfo.setServicePort(Integer.parseInt(port));
				    		info.addService(name, sInfo);
				    	}else{
				    		info.setDeviceName(name);
				    	}
					}
				}			
			});
		} catch (ParserConfigurationException e) {
			LogTool.e("ParserConfiguration Exception");
		} catch (SAXException e) {
			LogTool.e("SAX Exception");
		} catch (IOException e) {
			LogTool.e("IO Exception");
		}
    }
    
    /**
     * Lists nine fixed services with their ports, then one entry carrying the given name with port
     * -1, which getDeviceInfoFromXML reads as the device name.
     */
    private String getServicesBySetName(String name){
    	StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");;
    	xml.append("<Services>");
    	xml.append("<Service name=\"");
    	xml.append("checknetwork");
    	xml.append("\" port=\"");
    	xml.append("8821");
    	xml.append("\"/>");
    	
    	xml.append("<Service name=\"");
    	xml.append("vinput");
    	xml.append("\" port=\"");
    	xml.append("8822");
    	xml.append("\"/>");
    	
    	xml.append("<Service name=\"");
    	xml.append("pushserver");
    	xml.append("\" port=\"");
    	xml.append("8867");
    	xml.append("\"/>");
    	
    	xml.append("<Service name=\"");
    	xml.append("gsensor");
    	xml.append("\" port=\"");
    	xml.append("11021");
    	xml.append("\"/>");
    	xml.append("<Service name=\"");
    	xml.append("access_control_server");
    	xml.append("\" port=\"");
    	xml.append("8025");
    	xml.append("\"/><Service name=\"");
    	xml.append("access_control_client");
    	xml.append("\" port=\"");
    	xml.append("8026");
    	xml.append("\"/><Service name=\"");
    	xml.append("vime_server_control");
    	xml.append("\" port=\"");
    	xml.append("2015");
    	xml.append("\"/><Service name=\"");
    	xml.append("vime_client_control");
    	xml.append("\" port=\"");
    	xml.append("2016");
    	xml.append("\"/><Service name=\"");
    	xml.append("vime_server_transfer");
    	xml.append("\" port=\"");
    	xml.append("2019");
    	xml.append("\"/>");
    	xml.append("<Service name=\"");
    	xml.append(name);
    	xml.append("\" port=\"");
    	xml.append("-1");
    	xml.append("\"/>");

    	xml.append("</Services>");
    	return xml.toString();
    }
}
