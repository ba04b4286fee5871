/*
 * Converts between an Action object and its XML text. parse runs a SAX handler that fills one
 * Action as elements arrive, keeping the current argument and value between callbacks. serialize
 * walks the Action and emits the matching elements through a TransformerHandler into a string. Ids
 * pass through toHex on the way out and toInt on the way in, so both directions agree.
 */
package com.hikvision.multiscreen.protocol.utils;

import com.hikvision.multiscreen.protocol.message.Action;
import com.hikvision.multiscreen.protocol.message.Argument;
import com.hikvision.multiscreen.protocol.message.ArgumentValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes an Action as XML, for example
 * <action id="0x1200"><name>accessNotify</name><response retFlag="yes" retActionId="0x1201"/>
 * <argument><value key="phoneIP" type="String">10.0.0.5</value>
 * <value key="reserve" type="int">0</value></argument></action>.
 * Ids are hexadecimal; a value of type int is read back as an Integer, any other as a String.
 */
public class SaxXmlUtil {

	/**
	 * Elements other than the handled ones are ignored, and an action without a name element keeps
	 * a null name. A missing or non-numeric id, or a non-numeric int value, ends the parse with
	 * SAXException.
	 */
	public Action parse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		final Action action = new Action();
		SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
			// Text can arrive over several characters calls, so it is collected here and cleared
			// at each start tag; the name and value end tags read it.
			private StringBuilder mText = new StringBuilder();
			private Argument mArgument = null;
			private ArgumentValue mValue = null;

			// External entities from the peer are never loaded
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Returning an empty source makes any external entity expand to nothing instead of
				// failing the parse.
				return new InputSource(new StringReader(""));
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException {
				mText.setLength(0);
				if (qName.equals("action")) {
					action.setId(toInt(attributes.getValue("id")));
				} else if (qName.equals("response")) {
					action.setResponseFlag(attributes.getValue("retFlag"));
					action.setResponseId(toInt(attributes.getValue("retActionId")));
				} else if (qName.equals("argument")) {
					mArgument = new Argument();
					action.addArgument(mArgument);
				} else if (qName.equals("value") && mArgument != null) {
					// A value element outside any argument is skipped: mValue stays null, so its
					// end tag adds nothing.
					mValue = new ArgumentValue();
					mValue.setKey(attributes.getValue("key"));
					mValue.setType(attributes.getValue("type"));
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				mText.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (qName.equals("name")) {
					action.setName(mText.toString());
				} else if (qName.equals("value") && mValue != null) {
					String text = mText.toString();
					// Only the type string int goes through toInt, so the text 0x10 and the text
					// 16 both give the Integer 16; any other type keeps the text unchanged.
					mValue.setValue("int".equals(mValue.getType()) ? toInt(text) : text);
					// A value joins its argument at its end tag, once its text is complete.
					mArgument.addArgumentValue(mValue);
					mValue = null;
				}
			}
		});
		return action;
	}

	public String serialize(Action action) throws TransformerConfigurationException, SAXException {
		TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance())
				.newTransformerHandler();
		// Without this property the transformer would put an XML declaration before the action
		// element.
		handler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		handler.setResult(new StreamResult(writer));

		handler.startDocument();
		AttributesImpl attrs = new AttributesImpl();
		// toHex writes lower-case hex: an id of 4608 becomes 0x1200, which toInt reads back as
		// 4608.
		attrs.addAttribute("", "", "id", "CDATA", toHex(action.getId()));
		handler.startElement("", "", "action", attrs);
		writeText(handler, "name", new AttributesImpl(), action.getName());
		// An action without a response flag is written without the response element.
		if (action.getResponseFlag() != null) {
			attrs = new AttributesImpl();
			attrs.addAttribute("", "", "retFlag", "CDATA", action.getResponseFlag());
			attrs.addAttribute("", "", "retActionId", "CDATA", toHex(action.getResponseId()));
			handler.startElement("", "", "response", attrs);
			handler.endElement("", "", "response");
		}
		for (Argument argument : action.getArgumentList()) {
			handler.startElement("", "", "argument", new AttributesImpl());
			for (ArgumentValue value : argument.getArgumentValueList()) {
				attrs = new AttributesImpl();
				// A null key or type is written as the text null; a parser then sees the type
				// null, and the value comes back as a String.
				attrs.addAttribute("", "", "key", "CDATA", String.valueOf(value.getKey()));
				attrs.addAttribute("", "", "type", "CDATA", String.valueOf(value.getType()));
				writeText(handler, "value", attrs, value.getVaule());
			}
			handler.endElement("", "", "argument");
		}
		handler.endElement("", "", "action");
		handler.endDocument();
		return writer.toString();
	}

	private static void writeText(TransformerHandler handler, String name, Attributes attrs, Object text)
			throws SAXException {
		// A null text gives an empty element rather than leaving it out, so a parser still finds
		// the element.
		char[] chars = (text == null) ? new char[0] : text.toString().toCharArray();
		handler.startElement("", "", name, attrs);
		handler.characters(chars, 0, chars.length);
		handler.endElement("", "", name);
	}

	private static String toHex(int number) {
		return "0x" + Integer.toHexString(number);
	}

	/**
	 * Reads a decimal or 0x number; 0xffffffff gives -1 back.
	 */
	private static int toInt(String number) throws SAXException {
		try {
			// Long.decode takes decimal, 0x, # and leading-zero octal forms, and parsing as a long
			// accepts values up to 0xffffffff. The int cast keeps the low 32 bits, so toHex(-1)
			// round-trips.
			return (int) Long.decode(number.trim()).longValue();
		} catch (RuntimeException e) {
			// A missing attribute gives null, whose trim throws NullPointerException; that and a
			// NumberFormatException from malformed text both end the parse here.
			throw new SAXException("not a number: " + number);
		}
	}
}
