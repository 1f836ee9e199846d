/*
 * Sends an e-mail address to profile/identifiers/get without a session id. It reads back the
 * "pseudo" and "password" values of the reply from a SaxValuesHandler.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Gets the identifiers of the profile of an e-mail address (sign-in with a social account).
 */
public class GetProfileIdentifiers extends Request {
	private final static String HTTP_FUNCTION = "profile/identifiers/get";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public GetProfileIdentifiers(String configurationId, String email) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("email", email);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * Both getters return the raw text values, null when the reply did not contain them. They are
	 * meaningful only after the request has been sent.
	 */
	public String getPseudo() {
		return saxHandler.getValue("pseudo");
	}

	public String getPassword() {
		return saxHandler.getValue("password");
	}
}
