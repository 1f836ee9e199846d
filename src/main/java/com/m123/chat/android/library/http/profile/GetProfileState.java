/*
 * Asks profile/state about one profile, sending the session id, and returns its state code. The
 * code is read from the "state" value of a SaxValuesHandler.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Gets the state of a profile: 0 active, 1 not activated, 2 deleted by its owner, 3 deleted by the
 * moderation.
 */
public class GetProfileState extends Request {
	private final static String HTTP_FUNCTION = "profile/state";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public GetProfileState(String configurationId, String sessionIdentifier, Integer profileId) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		addArguments("profileId", String.valueOf(profileId));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public int getState() {
		// A missing state maps to 0, the same value as an active profile. Callers must check the
		// error code of the base Request to tell a failed reply from an active profile.
		Integer state = saxHandler.getIntegerValue("state");
		return state != null ? state : 0;
	}
}
