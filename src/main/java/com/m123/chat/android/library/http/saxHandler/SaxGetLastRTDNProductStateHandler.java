/*
 * Collects LastRTDNProductState beans from an XML reply, one per "results" element. While a result
 * is open, every closing tag, the results tag included, is handed to
 * setLastRTDNProductStateAttributes before the bean is appended. Tags outside a result only reset
 * the buffer.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetLastRTDNProductStateHandler extends SaxHandler {

	private final ArrayList<LastRTDNProductState> lastRTDNProductsState = new ArrayList<LastRTDNProductState>();
	private LastRTDNProductState lastRTDNTypeByProduct = null;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("results")) {
			lastRTDNTypeByProduct = new LastRTDNProductState();
		} else {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);

		if (lastRTDNTypeByProduct != null) {
			setLastRTDNProductStateAttributes(lastRTDNTypeByProduct, name);
		}

		if (name.equalsIgnoreCase("results")) {
			lastRTDNProductsState.add(lastRTDNTypeByProduct);
			lastRTDNTypeByProduct = null;
		}

		buffer = null;
	}

	/**
	 * @return the lastRTDNProductsState
	 */
	public ArrayList<LastRTDNProductState> getLastRTDNProductsState() {
		// Returns the handler's own list, which only grows, so the caller sees every result parsed
		// so far.
		return lastRTDNProductsState;
	}
}
