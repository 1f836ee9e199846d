/*
 * Parses a single user from an XML reply, with that user's dating details and picture. The user
 * only takes closing tags while neither a content nor dating information is open, so child fields
 * with the same names stay with their own objects. Contents are gathered as they close, and when
 * the user element closes, the first one becomes the user's content.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetUserToLiveHandler extends SaxHandler {

	private User user;

	private Content content = null;
	private ArrayList<Content> contents = new ArrayList<Content>();

	private DatingInformations datingInformations = null;

	public User getUser() {
		return user;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("user")) {
			user = new User();
		} else if (localName.equalsIgnoreCase("contents")) {
			content = new Content();
			// The list is set to null after it has been used for a user, so a later contents
			// element starts a new list.
			if (contents == null) {
				contents = new ArrayList<Content>();
			}
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			datingInformations = new DatingInformations();
		} else {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);

		if (user != null && content == null && datingInformations == null) {
			setUserAttributes(user, name);
		}

		if (content != null) {
			setContentAttributes(content, name);
		}

		if (datingInformations != null) {
			setDatingAttributes(datingInformations, name);
		}

		if (name.equalsIgnoreCase("datingInformations")) {
			if (user != null) {
				user.setDatingInformations(datingInformations);
			}
			// Cleared whether or not a user was open, so later tags are routed to the user again.
			datingInformations = null;
		} else if (name.equalsIgnoreCase("contents")) {
			contents.add(content);
			content = null;
		} else if (name.equalsIgnoreCase("user")) {
			if (contents != null && contents.size() > 0) {
				if (user != null) {
					user.setContent(contents.get(0));
					contents = null;
				}
			}
		}

		buffer = null;
	}
}
