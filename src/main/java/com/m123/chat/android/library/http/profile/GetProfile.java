/*
 * Fetches one profile through profile/get, with flags choosing which parts the reply carries, and
 * parses it with a SaxGetProfileHandler. afterParsing then copies the handler's private album flag
 * onto the parsed User, so getUser returns it with that flag set.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxGetProfileHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

/**
 * Gets a profile, with the parts asked for: profile picture, albums, interests.
 */
public class GetProfile extends Request {
	private final static String HTTP_FUNCTION = "profile/get";
	private final SaxGetProfileHandler saxHandler = new SaxGetProfileHandler();

	public GetProfile(String configurationId, String sessionIdentifier, Integer profileId, boolean withPicture,
			boolean withAlbums, boolean withInterests) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// String.valueOf on the boxed id sends "null" for a null profileId.
		addArguments("profileId", String.valueOf(profileId));
		addArguments("withPicture", Boolean.toString(withPicture));
		addArguments("withAlbums", Boolean.toString(withAlbums));
		addArguments("withInterests", Boolean.toString(withInterests));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	@Override
	protected void afterParsing() {
		if (saxHandler.getUser() != null) {
			saxHandler.getUser().setShowPrivateAlbum(saxHandler.isShowPrivateAlbums());
		}
	}

	public User getUser() {
		return saxHandler.getUser();
	}
}
