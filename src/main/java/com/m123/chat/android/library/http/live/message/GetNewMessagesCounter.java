/*
 * Asks live/message/count for the number of unread messages of the session user. It returns that
 * number with the request's error code in a ChatResult, built from the "count" value of a
 * SaxValuesHandler.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;
import com.m123.chat.android.library.utils.result.ChatResult;

/**
 * Counts the unread messages of the user of the session.
 */
public class GetNewMessagesCounter extends Request {
	private final static String HTTP_FUNCTION = "live/message/count";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public GetNewMessagesCounter(String configurationId, String sessionIdentifier) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * @return the count with the error code of the request; no count when it failed
	 */
	public ChatResult<Integer> getResult() {
		// The count comes straight from the handler's "count" value as an Integer. getErrorCode is
		// read in the same call, so both describe the same reply.
		return new ChatResult<Integer>(saxHandler.getIntegerValue("count"), getErrorCode());
	}
}
