/*
 * Holds the parsing helpers shared by the reply handlers. characters appends text to the buffer a
 * subclass opened, and endElement records an errorCode leaf. The typed readers turn that buffer
 * into a String, Long, Integer, int, boolean or Date, giving null or 0 when the text is absent or
 * unreadable. Subclasses call the set*Attributes methods at each end element with the leaf name;
 * these copy the buffer into the matching bean field and ignore names they do not know.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Album;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.Versioning;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;

import java.util.Date;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the reply handlers: gathers the text of a leaf element in buffer (the subclasses open it
 * at the start of a leaf and drop it at every end), reads the error code of the reply, and maps the
 * leaf elements of each bean. The leaf names of the beans are distinct, so a leaf offered to
 * several beans only fills one of them.
 */
public abstract class SaxHandler extends DefaultHandler {
	/**
	 * Null outside a leaf. Text for one leaf may arrive in several characters calls, so it is
	 * appended rather than replaced.
	 */
	protected StringBuffer buffer = null;
	/**
	 * Keeps its last value for the life of the handler, so a reply with several errorCode leaves
	 * keeps the last one.
	 */
	private int errorCode = 0;

	/**
	 * @return the error code of the reply, 0 when it gives none
	 */
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (buffer != null) {
			buffer.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Matched without regard to case; a missing or unreadable number gives 0.
		if (localName.equalsIgnoreCase("errorCode")) {
			errorCode = getInt(buffer);
		}
	}

	protected String getString(StringBuffer buffer) {
		return buffer != null ? buffer.toString() : null;
	}

	protected Long getLong(StringBuffer buffer) {
		// Surrounding whitespace is trimmed. A null buffer (NullPointerException on trim) or text
		// that is not a long, such as "12a", is caught and gives null.
		try {
			return Long.valueOf(getString(buffer).trim());
		} catch (Exception e) {
			return null;
		}
	}

	protected Integer getInteger(StringBuffer buffer) {
		Long value = getLong(buffer);
		// A value outside int range keeps only its low 32 bits, e.g. 4294967297 gives 1.
		return value != null ? value.intValue() : null;
	}

	protected int getInt(StringBuffer buffer) {
		Integer value = getInteger(buffer);
		// Missing or unreadable text gives 0, so 0 stands for both an absent value and a zero
		// value.
		return value != null ? value : 0;
	}

	protected boolean getBool(StringBuffer buffer) {
		// Only the text "true", in any case, counts. The text is not trimmed, so " true" gives
		// false, and so does null.
		return "true".equalsIgnoreCase(getString(buffer));
	}

	/** Dates are sent as milliseconds since the epoch. */
	protected Date getDate(StringBuffer buffer) {
		Long time = getLong(buffer);
		// E.g. "1500" gives the instant 1500 ms after the epoch; unreadable text gives null.
		return time != null ? new Date(time) : null;
	}

	protected void setUserAttributes(User user, String tagName) {
		// A null buffer means the ending element was not a leaf or its text was already dropped,
		// so no field is touched.
		if (buffer == null) {
			return;
		}
		// Each case copies the buffer into one field. Numbers use getInteger where absence must
		// stay null and getInt where it becomes 0.
		switch (tagName) {
			case "persistentId": user.setPersistentId(getString(buffer)); break;
			case "profileId": user.setProfileId(getInteger(buffer)); break;
			case "volatileId": user.setVolatileId(getString(buffer)); break;
			case "nickname": user.setNickname(getString(buffer)); break;
			case "mail": user.setMail(getString(buffer)); break;
			case "sex": user.setSex(getInteger(buffer)); break;
			case "age": user.setAge(getInt(buffer)); break;
			case "birthDate": user.setBirthDate(getDate(buffer)); break;
			case "connected": user.setConnected(getBool(buffer)); break;
			case "comment": user.setComment(getString(buffer)); break;
			case "serviceType": user.setServiceType(getInt(buffer)); break;
			case "height": user.setHeight(getInt(buffer)); break;
			case "weight": user.setWeight(getInt(buffer)); break;
			case "country": user.setCountry(getString(buffer)); break;
			case "countryLabel": user.setCountryLabel(getString(buffer)); break;
			case "department": user.setDepartment(getString(buffer)); break;
			case "departmentLabel": user.setDepartmentLabel(getString(buffer)); break;
			case "latitude": user.setLatitude(getString(buffer)); break;
			case "longitude": user.setLongitude(getString(buffer)); break;
			case "media": user.setMedia(getInteger(buffer)); break;
			case "tchatchePassPseudo": user.setTchatchePassPseudo(getString(buffer)); break;
			case "withImagesInAlbums": user.setWithImagesInAlbums(getBool(buffer)); break;
			default: break;
		}
	}

	protected void setContentAttributes(Content content, String tagName) {
		if (buffer == null) {
			return;
		}
		switch (tagName) {
			case "databaseId": content.setDatabaseId(getLong(buffer)); break;
			case "contentType": content.setType(getInteger(buffer)); break;
			case "url": content.setExternalUrl(getString(buffer)); break;
			default: break;
		}
	}

	protected void setMessageAttributes(Message message, String tagName) {
		if (buffer == null) {
			return;
		}
		switch (tagName) {
			case "messageId": message.setId(getLong(buffer)); break;
			case "messageType": message.setType(getInt(buffer)); break;
			case "senderId": message.setSenderPersistentIdentification(getString(buffer)); break;
			case "recipientId": message.setRecipientPersistentIdentification(getString(buffer)); break;
			case "text": message.setText(getString(buffer)); break;
			case "sentDate": message.setDate(getDate(buffer)); break;
			case "isRead": message.setIsRead(getBool(buffer)); break;
			case "stateRead": message.setPropertyMessageStateRead(getBool(buffer)); break;
			case "sendAuto": message.setPropertyMessageSendAuto(getBool(buffer)); break;
			// The int is narrowed to short, so 70000 becomes 4464.
			case "priority": message.setPriority((short) getInt(buffer)); break;
			default: break;
		}
	}

	protected void setDatingAttributes(DatingInformations datingInformations, String tagName) {
		if (buffer == null) {
			return;
		}
		// Only these two leaves are read; any other name leaves the bean unchanged.
		if (tagName.equals("datingSex")) {
			datingInformations.setSex(getInt(buffer));
		} else if (tagName.equals("datingType")) {
			datingInformations.setType(getInt(buffer));
		}
	}

	protected void setAlbumAttributes(Album album, String tagName) {
		// Only albumStatus is read, with 0 for unreadable text.
		if (buffer != null && tagName.equals("albumStatus")) {
			album.setStatusId(getInt(buffer));
		}
	}

	protected void setVersionningAttributes(Versioning versioning, String tagName) {
		if (buffer == null) {
			return;
		}
		switch (tagName) {
			case "lastVersionCode": versioning.setLastVersionCode(getInt(buffer)); break;
			case "lastVersionName": versioning.setLastVersionName(getString(buffer)); break;
			case "forceUpdate": versioning.setForceUpdate(getBool(buffer)); break;
			case "updateUrl": versioning.setUpdateUrl(getString(buffer)); break;
			default: break;
		}
	}

	protected void setLastRTDNProductStateAttributes(LastRTDNProductState state, String tagName) {
		if (buffer == null) {
			return;
		}
		// sku is kept as text and state as an int, which is 0 when unreadable.
		if (tagName.equals("sku")) {
			state.setSku(getString(buffer));
		} else if (tagName.equals("state")) {
			state.setState(getInt(buffer));
		}
	}
}
