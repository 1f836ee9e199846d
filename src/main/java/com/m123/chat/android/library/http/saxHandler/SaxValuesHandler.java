/*
 * Stores reply text by element name. Each start opens a buffer unless the element is one of the
 * item names. Each end either closes a pending item into its list or puts the leaf text into the
 * current item, or into values when outside any item. Because every end drops the buffer, an
 * element with children ends with no buffer and stores nothing, so only leaves are kept.
 */
package com.m123.chat.android.library.http.saxHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Keeps the text of each leaf of a reply by name; the leaves of the repeated elements named at
 * construction are kept apart, one map per element.
 */
public class SaxValuesHandler extends SaxHandler {
	private final List<String> itemNames;
	private final HashMap<String, String> values = new HashMap<String, String>();
	private final HashMap<String, ArrayList<HashMap<String, String>>> items = new HashMap<String, ArrayList<HashMap<String, String>>>();
	/**
	 * Non-null between the start and end of an item element; a leaf that ends in that span goes
	 * into it instead of into values.
	 */
	private HashMap<String, String> item = null;

	public SaxValuesHandler(String... itemNames) {
		this.itemNames = Arrays.asList(itemNames);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (itemNames.contains(localName)) {
			item = new HashMap<String, String>();
		} else {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);

		// A repeated leaf name keeps its last text, both in values and in an item.
		if (item != null && itemNames.contains(name)) {
			getItems(name).add(item);
			item = null;
		} else if (buffer != null) {
			(item != null ? item : values).put(name, getString(buffer));
		}
		buffer = null;
	}

	/**
	 * @return the text of the leaf, null when the reply has none
	 */
	public String getValue(String name) {
		return values.get(name);
	}

	/**
	 * @return the number in the leaf, null when the reply has none
	 */
	public Integer getIntegerValue(String name) {
		try {
			// A missing leaf calls Integer.valueOf(null), whose NumberFormatException turns into
			// null. The text is not trimmed, so " 5" also gives null.
			return Integer.valueOf(values.get(name));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return true when the leaf holds "true"
	 */
	public boolean getBoolValue(String name) {
		return "true".equalsIgnoreCase(values.get(name));
	}

	/**
	 * @return the leaves of each repeated element of that name, in document order
	 */
	public ArrayList<HashMap<String, String>> getItems(String name) {
		if (!items.containsKey(name)) {
			items.put(name, new ArrayList<HashMap<String, String>>());
		}
		return items.get(name);
	}
}
