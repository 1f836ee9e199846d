/*
 * Sends the database id of an album content to profile/album/declare so that it becomes the
 * profile picture of the session user. It returns the first content the SaxContentsHandler parses
 * from the reply.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxContentsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

/**
 * Makes a content of the albums of the user of the session its profile picture.
 */
public class DeclareContentToPictureProfile extends Request {
	private final static String HTTP_FUNCTION = "profile/album/declare";
	private final SaxContentsHandler saxHandler = new SaxContentsHandler();

	public DeclareContentToPictureProfile(String configurationId, String sessionIdentifier, Content content) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// content must not be null, because its database id is read here; only that id is sent.
		addArguments("databaseId", String.valueOf(content.getDatabaseId()));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * @return the new profile picture, null when the request failed
	 */
	public Content getContent() {
		// An empty list gives null. When several contents come back, only the first is taken.
		return saxHandler.getContents().isEmpty() ? null : saxHandler.getContents().get(0);
	}
}
