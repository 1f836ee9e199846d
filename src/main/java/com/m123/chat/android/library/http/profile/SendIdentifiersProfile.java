/*
 * Sends an e-mail address to profile/identifiers/send without a session id. Unlike
 * GetProfileIdentifiers, it reads nothing from the reply, which is parsed into a SaxValuesHandler.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Has the identifiers of the profile of an e-mail address mailed to that address.
 */
public class SendIdentifiersProfile extends Request {
	private final static String HTTP_FUNCTION = "profile/identifiers/send";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public SendIdentifiersProfile(String configurationId, String email) {
		super(null, HTTP_FUNCTION, configurationId);
		// The address is the only argument, so the request needs no session.
		addArguments("email", email);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
