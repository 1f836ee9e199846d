/*
 * Sends the session id to profile/picture/censored. getCensored then exposes the "censored" flag
 * of the reply, parsed by a SaxValuesHandler.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Asks whether the moderation censored the profile picture of the user of the session.
 */
public class GetPicureProfileCensored extends Request {
	private final static String HTTP_FUNCTION = "profile/picture/censored";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public GetPicureProfileCensored(String configurationId, String sessionIdentifier) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * Reads the parsed boolean, which reflects a reply only after the base Request has sent and
	 * parsed it.
	 */
	public boolean getCensored() {
		return saxHandler.getBoolValue("censored");
	}
}
