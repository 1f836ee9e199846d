/*
 * Asks profile/reminder/count for the reminder count of the session user. getCount exposes it,
 * read from the "count" value of a SaxValuesHandler once the base Request has parsed the reply.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Gets how many times the user of the session was reminded to activate the profile (0 once
 * activated).
 */
public class ActivationProfileReminderCount extends Request {
	private final static String HTTP_FUNCTION = "profile/reminder/count";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public ActivationProfileReminderCount(String configurationId, String sessionIdentifier) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * Returns the boxed value unchanged, so null comes through when no count was parsed.
	 * GetProfileState maps that same case to 0 instead.
	 */
	public Integer getCount() {
		return saxHandler.getIntegerValue("count");
	}
}
