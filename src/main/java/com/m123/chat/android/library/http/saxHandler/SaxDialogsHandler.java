/*
 * Parses a list of chat dialogs, each with its other user, that user's dating details and picture,
 * and its messages with their contents. A "dialogs" element opens one Dialog, and the open objects
 * receive their children's closing tags through the shared attribute setters. One contents list is
 * shared. When "messages" closes, the list goes to that message. When "otheruser" closes, its
 * first entry becomes the user's content. In both cases a new list is started.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxDialogsHandler extends SaxHandler {
	private ArrayList<Dialog> dialogs = new ArrayList<Dialog>();

	private User user = null;
	private Content content = null;
	private List<Content> contents = new ArrayList<Content>();
	private Message message = null;
	private List<Message> messages = new ArrayList<Message>();
	private Dialog dialog = null;
	private DatingInformations datingInformations = null;

	/**
	 * @return the dialogs
	 */
	public ArrayList<Dialog> getDialogs() {
		return dialogs;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("dialogs")) {
			dialog = new Dialog();
		} else if (localName.equalsIgnoreCase("messages")) {
			message = new Message();
		} else if (localName.equalsIgnoreCase("otheruser")) {
			user = new User();
		} else if (localName.equalsIgnoreCase("contents")) {
			content = new Content();
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			datingInformations = new DatingInformations();
		} else {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);

		// While a content is open, its tags go only to the content, so a name shared with the user
		// or message fields does not overwrite them.
		if (user != null && content == null) {
			setUserAttributes(user, name);
		}
		if (content != null) {
			setContentAttributes(content, name);
		}
		if (message != null && content == null) {
			setMessageAttributes(message, name);
		}

		if (datingInformations != null) {
			setDatingAttributes(datingInformations, name);
		}

		if (name.equalsIgnoreCase("dialogs")) {
			// Hands over the messages gathered since the previous dialog and starts fresh lists,
			// so messages of one dialog never reach the next.
			dialog.setMessages(messages);
			dialog.setOtherUser(user);
			dialogs.add(dialog);
			dialog = null;
			messages = new ArrayList<Message>();
			user = null;
		}

		if (name.equalsIgnoreCase("messages")) {
			if (message != null) {
				message.setContents(contents);
				messages.add(message);
				message = null;
				contents = new ArrayList<Content>();

			}

		} else if (name.equalsIgnoreCase("datingInformations")) {
			if (user != null) {
				user.setDatingInformations(datingInformations);
			}
			datingInformations = null;
		} else if (name.equalsIgnoreCase("contents")) {
			// Each closed content is appended here; it is only assigned once its enclosing message
			// or otheruser element closes.
			contents.add(content);
			content = null;
		} else if (name.equalsIgnoreCase("otheruser")) {
			if (contents != null && contents.size() > 0) {
				if (user != null) {
					user.setContent(contents.get(0));
				}
			}
			contents = new ArrayList<Content>();
		}
		buffer = null;
	}

}
