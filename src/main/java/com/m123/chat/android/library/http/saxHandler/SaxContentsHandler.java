/*
 * Parses a reply into a list of Content beans. A contents element opens a bean, its leaves fill it
 * through setContentAttributes, and its end appends the bean to the list that getContents returns.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Collects one Content per contents element, in document order.
 */
public class SaxContentsHandler extends SaxHandler {
	private final ArrayList<Content> contents = new ArrayList<Content>();
	private Content content = null;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// The contents element itself opens no buffer, so only its leaves collect text.
		if (localName.equals("contents")) {
			content = new Content();
		} else {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		// Runs first so that an errorCode leaf is read while its buffer still holds the text.
		super.endElement(namespaceURI, name, qName);

		if (content != null) {
			setContentAttributes(content, name);
			if (name.equals("contents")) {
				contents.add(content);
				content = null;
			}
		}
		buffer = null;
	}

	public ArrayList<Content> getContents() {
		return contents;
	}
}
