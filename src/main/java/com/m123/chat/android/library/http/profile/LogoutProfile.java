/*
 * Sends the session id to profile/logout to close that session. The reply, parsed into a
 * SaxValuesHandler, is not read here.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Ends the session.
 */
public class LogoutProfile extends Request {
	private final static String HTTP_FUNCTION = "profile/logout";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public LogoutProfile(String configurationId, String sessionIdentifier) {
		super(null, HTTP_FUNCTION, configurationId);
		// Only the session id is sent, so whichever session is passed is the one closed.
		addArguments("sessionId", sessionIdentifier);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
