/*
 * Sends a move request for one content of a profile to the album of the given status, passing the
 * session, profile, content and content type as arguments. The reply is read by a SaxValuesHandler
 * built with no item names, so its leaves and error code are kept by name.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Moves a content of the user of the session to its album of the given status.
 */
public class MoveContentAlbum extends Request {
	private final static String HTTP_FUNCTION = "profile/album/move";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public MoveContentAlbum(String configurationId, String sessionIdentifier, Integer profileId, Long databaseId,
			int albumStatusId, int contentType) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// String.valueOf on a null Integer or Long sends the text "null".
		addArguments("profileId", String.valueOf(profileId));
		addArguments("databaseId", String.valueOf(databaseId));
		addArguments("albumId", Integer.toString(albumStatusId));
		addArguments("contentType", Integer.toString(contentType));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
