/*
 * Builds a request to live/user/count that carries the session id and the profile status filter.
 * It reads the "count" value from the reply through a SaxValuesHandler, which the base Request
 * fills when it parses the reply.
 */
package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Counts the live users of a profile status: 0 all, 1 with a profile, 2 without.
 */
public class GetUsersCounterWithCriteriaToLive extends Request {
	private final static String HTTP_FUNCTION = "live/user/count";
	/**
	 * Each request has its own handler, which getSaxHandler returns. getCount reads from it, so it
	 * only reflects a reply once that reply has been parsed.
	 */
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public GetUsersCounterWithCriteriaToLive(String configurationId, String sessionIdentifier, int profileStatusId) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		addArguments("profileStatus", Integer.toString(profileStatusId));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * Returns the parsed "count" boxed, so callers should allow for null, as GetProfileState and
	 * LoginProfile do for their values.
	 */
	public Integer getCount() {
		return saxHandler.getIntegerValue("count");
	}
}
