/*
 * Fetches a single live user by persistent id for the given session. SaxGetUserToLiveHandler
 * builds the User from the reply, and getUser returns it after a send.
 */
package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxGetUserToLiveHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

/**
 * Gets a live user by its persistent id.
 */
public class GetUserToLive extends Request {
	private final static String HTTP_FUNCTION = "live/user/get";
	private final SaxGetUserToLiveHandler saxHandler = new SaxGetUserToLiveHandler();

	public GetUserToLive(String configurationId, String sessionIdentifier, String persistentId) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// The user is looked up by the persistent id, not by the volatile id ConnectToLive
		// returns.
		addArguments("persistentId", persistentId);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public User getUser() {
		// Returns what the handler built from the reply, so call it after a send.
		return saxHandler.getUser();
	}
}
