/*
 * Sends the session id and a database id to profile/album/delete to remove one album content. The
 * reply, parsed into a SaxValuesHandler, is not read here.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Deletes a content of the albums of the user of the session.
 */
public class DeleteContentAlbum extends Request {
	private final static String HTTP_FUNCTION = "profile/album/delete";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public DeleteContentAlbum(String configurationId, String sessionIdentifier, Long databaseId) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// String.valueOf sends a null boxed id as the text "null".
		addArguments("databaseId", String.valueOf(databaseId));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
