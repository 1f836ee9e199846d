/*
 * Extends the value handler so that one reply can carry both flat values and users. A start tag
 * whose name was given to the constructor opens a User. Until that user ends, its leaves go to
 * setUserAttributes, a nested contents element to a Content, and a nested datingInformations
 * element to a DatingInformations. At the user's end it is appended to the list for that element
 * name, which getUsers reads back.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds the users of the elements named at construction, each with its contents (the first is the
 * profile picture) and dating information, and keeps the other leaves as values.
 */
public class SaxUsersHandler extends SaxValuesHandler {
	private final List<String> userNames;
	private final HashMap<String, ArrayList<User>> users = new HashMap<String, ArrayList<User>>();

	private User user = null;
	private Content content = null;
	private DatingInformations datingInformations = null;

	public SaxUsersHandler(String... userNames) {
		this.userNames = Arrays.asList(userNames);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (userNames.contains(localName)) {
			user = new User();
		} else if (user != null && localName.equals("contents")) {
			content = new Content();
		} else if (user != null && localName.equals("datingInformations")) {
			datingInformations = new DatingInformations();
		} else {
			// Every other start, including each leaf inside a user, goes to the value handler.
			// That handler opens the buffer, since this one is built with no item names.
			super.startElement(namespaceURI, localName, qName, atts);
		}
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		// Outside a user, ends fall to the value handler, which stores leaves by name and reads
		// errorCode; inside a user, neither happens.
		if (user == null) {
			super.endElement(namespaceURI, name, qName);
			return;
		}

		if (content != null) {
			setContentAttributes(content, name);
			if (name.equals("contents")) {
				// Only the first contents element of a user becomes its content; later ones are
				// parsed and discarded.
				if (user.getContent() == null) {
					user.setContent(content);
				}
				content = null;
			}
		} else if (datingInformations != null) {
			setDatingAttributes(datingInformations, name);
			if (name.equals("datingInformations")) {
				user.setDatingInformations(datingInformations);
				datingInformations = null;
			}
		} else if (userNames.contains(name)) {
			getUsers(name).add(user);
			user = null;
		} else {
			setUserAttributes(user, name);
		}
		buffer = null;
	}

	/**
	 * @return the users of the elements of that name, in document order
	 */
	public ArrayList<User> getUsers(String name) {
		if (!users.containsKey(name)) {
			users.put(name, new ArrayList<User>());
		}
		return users.get(name);
	}
}
