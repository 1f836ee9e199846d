/*
 * Deletes the description of the session's user. It sends only configurationId and sessionId, and
 * the caller learns the outcome from the error code alone, because no values are read from the
 * reply.
 */
package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Deletes the description of the user of the session.
 */
public class DeleteDescriptionProfile extends Request {
	private final static String HTTP_FUNCTION = "live/description/delete";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public DeleteDescriptionProfile(String configurationId, String sessionIdentifier) {
		super(null, HTTP_FUNCTION, configurationId);
		// A null session id is left out, so the request then carries only configurationId.
		addArguments("sessionId", sessionIdentifier);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
