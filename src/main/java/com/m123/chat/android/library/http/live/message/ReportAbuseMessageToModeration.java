/*
 * Sends a report on one message, with a free text, to live/message/report for the session user.
 * The reply is parsed by a SaxValuesHandler and no value is read back.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Reports a message received by the user of the session to the moderation; its sender goes to the
 * black list of the user.
 */
public class ReportAbuseMessageToModeration extends Request {
	private final static String HTTP_FUNCTION = "live/message/report";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public ReportAbuseMessageToModeration(String configurationId, String sessionIdentifier, Long messageId, String text) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// messageId is a boxed Long, so String.valueOf turns a null id into the text "null" rather
		// than throwing.
		addArguments("messageId", String.valueOf(messageId));
		addArguments("text", text);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
