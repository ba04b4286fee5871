/*
 * Frames and exchanges a device-discovery message over a socket: a 16-byte header (request id,
 * type, reserve), a 4-byte body length, then an optional body, all big-endian. On the answering
 * side, process reads one message. For a request, it replies with an XML list of services built by
 * getServicesBySetName from firmware values and the configured device name; any other type gets a
 * response with no body. On the asking side, updateDeviceByPostRequest sends a request with no
 * body and parses the reply's XML into the held DeviceInfo. Firmware values are read on the first
 * XML build and cached in instance fields, which the parser also reads.
 */
package com.hikvision.multiscreen.protocol.message;

import android.content.Context;
import android.hikvision.sysmanage.HikFirmWareManage;
import android.os.Build;
import android.util.Log;

import com.hikvision.multiscreen.protocol.DeviceInfo;
import com.hikvision.multiscreen.protocol.ServiceDiscoveryHandler;
import com.hikvision.multiscreen.protocol.ServiceInfo;
import com.hikvision.multiscreen.protocol.utils.ConstantUitl;
import com.hikvision.multiscreen.protocol.utils.LogTool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceServiceMessage {

	/**
	 * Largest body length fromInputStream accepts, 1 MiB; a larger declared length throws
	 * IOException before any body bytes are read.
	 */
	public static final int BODY_Max_Length = 1024 * 1024;
	/**
	 * Values carried in mType; process branches on TYPE_REQUEST, and both of its branches answer
	 * with TYPE_RESPONSE.
	 */
	public static int TYPE_REQUEST = 1;
	public static int TYPE_RESPONSE = 2;

	/**
	 * 8 bytes of request id, 4 of type and 4 of reserve; the body length field follows and is not
	 * counted here.
	 */
	private static int MESSAGE_HEAD_SIZE = 16;

	private DeviceInfo mDeviceInfo = null;
	/**
	 * Name sent under port -1 in the services XML; setDeviceName and the four-argument constructor
	 * replace this default.
	 */
	private String mDeviceName = "R2";
	/**
	 * Created on the first getServicesBySetName call; while it is null, the firmware fields below
	 * have not been read.
	 */
	private HikFirmWareManage hikfirm = null;
	private String productType = null;

	private String serialNum = null;
	private String versionCode = null;

	private Context context = null;

	/**
	 * Sent under port -5 and also copied into DeviceInfo before parsing, so a peer's -5 entry
	 * overrides it.
	 */
	private String productVersion = Build.MODEL;

	/**
	 * Filled by the same firmware read as serialNum; until getServicesBySetName has run on this
	 * instance it is null, and getDeviceInfoFromXML copies that null into DeviceInfo.
	 */
	private String serialNumber = null;

	public DeviceServiceMessage(DeviceInfo deviceInfo) {
		mDeviceInfo = deviceInfo;
	}

	/**
	 * fromInputStream calls this with empty strings and a null context only to get a blank holder
	 * for the parsed fields.
	 */
	public DeviceServiceMessage(String deviceIP, String deviceName,
			String devVer, Context context) {
		Log.e("Mult", "DeviceServiceMessage   ip " + deviceIP + "deviceName"
				+ deviceName + "versionCode " + devVer);
		mDeviceInfo = new DeviceInfo(deviceIP);
		this.mDeviceName = deviceName;
		this.versionCode = devVer;
		this.context = context;
	}

	/**
	 * Header and body of the message last read or about to be framed; getBytes serializes exactly
	 * these four fields, so mType and mBody must be set before writing.
	 */
	public long mRequestId = 0L;
	public int mType = 0;
	public int mReserve = 0;
	public byte[] mBody = null;

	/**
	 * Links process to the framing code: readBody parses one framed message and keeps only its
	 * type, and sendBody answers with the services XML.
	 */
	private ServiceDiscoveryHandler mServiceDiscoveryHandler = new ServiceDiscoveryHandler() {
		public void sendBody(DataOutputStream outputStream) throws IOException {
			Log.e("Mult",
					"DeviceServiceMessage   "
							+ "sendBody!!!");
			// Set before getBytes so the reply header carries the response type; mRequestId is
			// this object's own, not the one read from the peer.
			mType = TYPE_RESPONSE;
			String servicesXml = getServicesXML();
			// The XML is encoded to UTF-8 and those bytes become mBody, whose length getBytes
			// writes as the length field.
			ByteBuffer bb = ByteBuffer.allocate(servicesXml.getBytes("UTF-8").length);
			bb.put(servicesXml.getBytes("UTF-8"));
			mBody = bb.array();
			outputStream.write(getBytes());
			outputStream.flush();
		}

		public int readBody(DataInputStream inputStream) throws IOException {
			DeviceServiceMessage deviceServiceMessage = DeviceServiceMessage
					.fromInputStream(inputStream);
			// The incoming body is discarded; only the type decides the reply.
			return deviceServiceMessage.mType;
		}
	};

	/**
	 * Handles one exchange per call: one message read, one reply written, then both streams
	 * closed, which also closes the socket.
	 */
	public void process(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());

		int msgType = mServiceDiscoveryHandler.readBody(in);
		if (msgType == TYPE_REQUEST) {
			mServiceDiscoveryHandler.sendBody(out);
		} else {
			// Any type other than a request gets an empty response: header plus a zero length
			// field, 20 bytes.
			mType = TYPE_RESPONSE;
			mBody = null;

			out.write(getBytes());
			out.flush();
		}

		in.close();
		out.close();
	}

	public void updateDeviceByPostRequest(Socket socket) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		DataInputStream in = new DataInputStream(socket.getInputStream());

		// A request with no body goes out as the 20-byte frame of header plus a zero length.
		mType = TYPE_REQUEST;
		mBody = null;
		out.write(getBytes());
		out.flush();

		DeviceServiceMessage deviceServiceMessage = DeviceServiceMessage
				.fromInputStream(in);
		String xml = new String(deviceServiceMessage.mBody, "UTF-8");
		Log.e("Mult", "updateDeviceByPostRequest   " + "XML == "+xml);
		// Results land in mDeviceInfo, so getDeviceInfo afterwards returns the peer's name, type,
		// serial, versions and services.
		getDeviceInfoFromXML(mDeviceInfo, xml);

		out.close();
		in.close();
	}

	/**
	 * Reuses an existing DeviceInfo, so services already added to it are kept.
	 */
	public void setDeviceIp(String deviceIp) {
		if (mDeviceInfo == null) {
			mDeviceInfo = new DeviceInfo(deviceIp);
		} else {
			mDeviceInfo.setDeviceIP(deviceIp);
		}
	}

	public DeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}

	public void setDeviceName(String deviceName) {
		Log.e("Mult", "DeviceServiceMessage   " + "setDeviceName "+deviceName);
		mDeviceName = deviceName;
	}

	public String getDeviceName() {
		Log.e("Mult", "DeviceServiceMessage   " + "getDeviceName "+mDeviceName);
		return mDeviceName;
	}

	public String getServicesXML() {
		return getServicesBySetName(mDeviceName);
	}

	/**
	 * Builds the header first, then copies it into a second buffer sized for header, length field
	 * and body. Example: a 100-byte body gives 16 + 4 + 100 = 120 bytes, with 100 written at
	 * offset 16; a null body gives 20 bytes ending in a zero length.
	 */
	public byte[] getBytes() {
		ByteBuffer bb1 = ByteBuffer.allocate(MESSAGE_HEAD_SIZE);
		bb1.putLong(mRequestId);
		bb1.putInt(mType);
		bb1.putInt(mReserve);

		if (mBody != null) {
			int length = MESSAGE_HEAD_SIZE + 4 + mBody.length;
			ByteBuffer bb = ByteBuffer.allocate(length);
			bb.put(bb1.array());
			bb.putInt(mBody.length);
			bb.put(mBody);
			return bb.array();
		} else {
			int length = MESSAGE_HEAD_SIZE + 4;
			ByteBuffer bb = ByteBuffer.allocate(length);
			bb.put(bb1.array());
			bb.putInt(0);
			return bb.array();
		}
	}

	/**
	 * Reads fields in the order getBytes writes them; a stream that ends early surfaces as
	 * EOFException from DataInputStream.
	 */
	public static DeviceServiceMessage fromInputStream(DataInputStream in)
			throws IOException {
		DeviceServiceMessage msg = new DeviceServiceMessage("", "", "", null);

		msg.mRequestId = in.readLong();
		msg.mType = in.readInt();
		msg.mReserve = in.readInt();
		int len = in.readInt();
		if (len > BODY_Max_Length) {
			throw new IOException();
		} else if (len > 0 && len < BODY_Max_Length) {
			msg.mBody = new byte[len];
			in.readFully(msg.mBody);
		} else {
			LogTool.e("device message length : " + len);
			msg.mBody = null;
		}
		return msg;
	}

	/**
	 * Fills deviceInfo from a services XML. Each Service element's port attribute selects the
	 * meaning: -1 name, -2 type, -3 and -4 serial number, 0 version code, -5 product version; any
	 * other number is stored as a real service under its name, and a port that is no number is
	 * skipped.
	 */
	private void getDeviceInfoFromXML(final DeviceInfo deviceInfo,
			final String xmlMessage) {
		Log.e("Mult", "DeviceServiceMessage   " + "getDeviceInfoFromXML");
		Log.e("Mult", "DeviceServiceMessage   " + "setProductVersion and  DeviceSerialNum!!!!");
		// Local values go in first so that matching XML entries, ports -5, -3 and -4, overwrite
		// them.
		deviceInfo.setProductVersion(productVersion);
		deviceInfo.setDeviceSerialNum(serialNumber);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();

			ByteArrayInputStream sIn = new ByteArrayInputStream(
					xmlMessage.getBytes());
			Log.e("Mult", "DeviceServiceMessage   " + "sIn " + sIn);
			parser.parse(sIn, new DefaultHandler() {
				// External entities from the remote peer are never loaded
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					Log.e("Mult", "DeviceServiceMessage   " + "startElement");
					// Elements other than Service, including the Services root, are ignored.
					if (qName.equals("Service")) {
						String serviceName = attributes.getValue("name");
						String servicePort = attributes.getValue("port");
						try {
							Integer.parseInt(servicePort);
						} catch (NumberFormatException e) {
							// Entries such as dev_serialNo may hold text in the port: skip them.
							return;
						}

						// Ports -1..-5 and 0 carry device attributes instead of services
						if (Integer.parseInt(servicePort) == -1
								|| Integer.parseInt(servicePort) == -2
								|| Integer.parseInt(servicePort) == -3
								|| Integer.parseInt(servicePort) == 0
								|| Integer.parseInt(servicePort) == -4
								|| Integer.parseInt(servicePort) == -5) {
							if (Integer.parseInt(servicePort) == -1) {
								Log.e("Mult", " do -1");
								deviceInfo.setDeviceName(serviceName);
							}

							if (Integer.parseInt(servicePort) == -2) {
								deviceInfo.setDeviceType(serviceName);
							}

							if (Integer.parseInt(servicePort) == -3) {
								Log.e("Mult", " do -3");
								deviceInfo.setDeviceSerialNum(serviceName);
							}

							if (Integer.parseInt(servicePort) == 0) {
								deviceInfo.setVersionCode(serviceName);
							}
							
							if (Integer.parseInt(servicePort) == -4) {
								Log.e("Mult", " do -4");
								deviceInfo.setDeviceSerialNum(serviceName);
							}
							
							if (Integer.parseInt(servicePort) == -5) {
								Log.e("Mult", " do -5");
								deviceInfo.setProductVersion(serviceName);
							}
						} else {
							Log.e("Mult", "DeviceServiceMessage   " + "!-1-2-3-4-5 ");
							ServiceInfo serviceInfo = new ServiceInfo();
							serviceInfo.setServiceName(serviceName);
							serviceInfo
									.setServicePort(Integer
											.parseInt(servicePort));

							deviceInfo.addService(serviceName, serviceInfo);
						}
					}
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
				}

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					super.characters(ch, start, length);
				}

				@Override
				public void endDocument() throws SAXException {
				}
			});
		} catch (ParserConfigurationException e) {
			// Parse errors are only logged; attributes and services set before the error stay in
			// deviceInfo.
			LogTool.e("ParserConfiguration Exception");
		} catch (SAXException e) {
			LogTool.e("SAX Exception");
		} catch (IOException e) {
			LogTool.e("IO Exception");
		}
	}

	private String getServicesBySetName(String name) {
		Log.e("Mult", "DeviceServiceMessage   " + "getServicesBySetName " + " deviceName " + name);
		// Firmware is read once per instance; later calls reuse productType, serialNum and
		// serialNumber.
		if (hikfirm == null) {
			hikfirm = new HikFirmWareManage();
			productType = hikfirm.readProductType();

			serialNum = hikfirm.readSerialNum();
			serialNumber = hikfirm.readSerialNum();
		}
		String port = null;
		// The support_defense entry's port holds one of two ConstantUitl values chosen from the
		// product type.
		if (ConstantUitl.judgeAlarmSupportAble(productType)) {
			port = ConstantUitl.SUPPOR_DEFENSE_TRUE;
		} else {
			port = ConstantUitl.SUPPOR_DEFENSE_FALSE;
		}
		// Only the device name goes through the XML escaping helper before being placed in an
		// attribute.
		name = ConstantUitl.replaceSepcialCharsInXml(name);
		LogTool.e("device name1 : " +  name);
		// The list has three groups: fixed services with numeric ports, entries whose port
		// attribute carries a value, and entries whose name carries a value with port -1 to -5 or
		// 0 as a code. getDeviceInfoFromXML maps coded entries back; for example, the name "Room"
		// goes out as name="Room" port="-1" and becomes the parsed device name. An entry such as
		// dev_serialNo is skipped there when its port is not an integer and stored as a service
		// when it is one outside the codes.
		StringBuffer xml = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<Services><Service name=\"")
				.append("checknetwork").append("\" port=\"")
				.append("8821").append("\"/><Service name=\"")
				.append("vinput").append("\" port=\"")
				.append("8822").append("\"/><Service name=\"")
				.append("hikvinput").append("\" port=\"")
				.append("8822").append("\"/><Service name=\"")
				.append("pushserver").append("\" port=\"")
				.append("8867").append("\"/><Service name=\"")
				.append("gsensor").append("\" port=\"")
				.append("11021").append("\"/><Service name=\"")
				.append("access_control_server")
				.append("\" port=\"").append("8025")
				.append("\"/><Service name=\"")
				.append("access_control_client")
				.append("\" port=\"").append("8026")
				.append("\"/><Service name=\"")
				.append("vime_server_control").append("\" port=\"")
				.append("2015").append("\"/><Service name=\"")
				.append("vime_client_control").append("\" port=\"")
				.append("2016").append("\"/><Service name=\"")
				.append("vime_server_transfer").append("\" port=\"")
				.append("2019").append("\"/><Service name=\"")
				.append("dev_serialNo").append("\" port=\"")
				.append(serialNum).append("\"/><Service name=\"")
				.append("dev_protocolVersion")
				.append("\" port=\"")
				.append(versionCode).append("\"/><Service name=\"")
				.append("support_defense")
				.append("\" port=\"")
				.append(port).append("\"/><Service name=\"")
				.append(productType)
				.append("\" port=\"")
				.append("-2")
				.append("\"/><Service name=\"")
				.append(serialNum)
				.append("\" port=\"")
				.append("-3")
				.append("\"/><Service name=\"")
				.append(versionCode)
				.append("\" port=\"")
				.append("0")
				.append("\"/><Service name=\"")
				.append(name)
				.append("\" port=\"").append("-1")
				.append("\"/><Service name=\"")
				.append(serialNumber)
				.append("\" port=\"")
				.append("-4")
				.append("\"/><Service name=\"")
				.append(productVersion)
				.append("\" port=\"")
				.append("-5")
				.append("\"/></Services>");
		Log.e("Mult", "xml == "+xml.toString());
		return xml.toString();
	}
}
