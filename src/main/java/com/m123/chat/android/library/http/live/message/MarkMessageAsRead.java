/*
 * Tells live/message/read that one message of the session user has been read, identified by its
 * numeric id. The reply goes into a SaxValuesHandler and nothing is read from it here.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Marks a message received by the user of the session as read.
 */
public class MarkMessageAsRead extends Request {
	private final static String HTTP_FUNCTION = "live/message/read";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public MarkMessageAsRead(String configurationId, String sessionIdentifier, long messageId) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// The long id is sent as decimal text; for example, 12345L becomes "12345".
		addArguments("messageId", Long.toString(messageId));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
