/*
 * Parses one user profile: its fields, dating details, interests, main picture and albums, plus
 * the showPrivateAlbums flag. startElement opens the user, album, dating or content object.
 * endElement hands each closing tag to every open object before filing the finished ones. A
 * content that closes inside a contentsAlbums element goes to that album's list; otherwise it goes
 * to the user's contents, whose first entry becomes the user's picture when the user element
 * closes.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Album;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetProfileHandler extends SaxHandler {

	private User user;
	private boolean showPrivateAlbums = false;

	private Content content;
	private ArrayList<Content> contents = new ArrayList<Content>();
	private ArrayList<Content> albumContents = new ArrayList<Content>();
	private List<Album> albums = new ArrayList<Album>();
	private Album album = null;

	/**
	 * Every closing "interests" element appends its text, so a profile with three such elements
	 * yields three entries.
	 */
	private ArrayList<String> interests = new ArrayList<String>();

	private DatingInformations datingInformations;

	public User getUser() {
		return user;
	}

	public boolean isShowPrivateAlbums() {
		return showPrivateAlbums;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("user")) {
			user = new User();
		} else if (localName.equalsIgnoreCase("contentsAlbums")) {
			album = new Album();
			// albumContents is set to null when an album closes, so it is rebuilt here for each
			// following album.
			if (albumContents == null) {
				albumContents = new ArrayList<Content>();
			}
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			datingInformations = new DatingInformations();
		} else if (localName.equalsIgnoreCase("contents")) {
			content = new Content();
			if (contents == null) {
				contents = new ArrayList<Content>();
			}
		} else {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {

		super.endElement(namespaceURI, name, qName);

		if (interests != null && name.equalsIgnoreCase("interests")) {
			interests.add(getString(buffer));
		}
		if (datingInformations != null) {
			setDatingAttributes(datingInformations, name);
		}

		// Unlike the other handlers here, user fields are set even while a content or album is
		// open, so same-named child tags also reach setUserAttributes.
		if (user != null) {
			setUserAttributes(user, name);
		}

		if (album != null) {
			setAlbumAttributes(album, name);
		}
		if (content != null) {
			setContentAttributes(content, name);
		}

		if (name.equalsIgnoreCase("showPrivateAlbums")) {
			showPrivateAlbums = getBool(buffer);
		} else if (name.equalsIgnoreCase("contents")) {
			if (album != null) {
				albumContents.add(content);
			} else {
				contents.add(content);
			}
			content = null;
		} else if (name.equalsIgnoreCase("contentsAlbums")) {
			if (album != null) {
				album.setContents(albumContents);
				albums.add(album);
				album = null;
				albumContents = null;
			}
		} else if (name.equalsIgnoreCase("datingInformations")) {
			if (user != null) {
				user.setDatingInformations(datingInformations);
				datingInformations = null;
			}
		} else if (name.equalsIgnoreCase("user")) {
			if (user != null) {
				// Albums and interests gathered during the whole parse are passed to the user at
				// once.
				user.setAlbums(albums);
				user.setInterests(interests);
				if (contents != null && contents.size() > 0) {
					user.setContent(contents.get(0));
					contents = null;
				}
			}
		}

		buffer = null;
	}
}
