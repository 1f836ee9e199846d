/*
 * Asks profile/picture/delete to remove the profile picture of the session user. The reply is
 * parsed into a SaxValuesHandler and is not read here.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Deletes the profile picture of the user of the session.
 */
public class DeletePictureProfile extends Request {
	private final static String HTTP_FUNCTION = "profile/picture/delete";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public DeletePictureProfile(String configurationId, String sessionIdentifier) {
		super(null, HTTP_FUNCTION, configurationId);
		// Only the session id is sent and no content id, unlike DeleteContentAlbum, so the session
		// alone decides which picture goes.
		addArguments("sessionId", sessionIdentifier);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
