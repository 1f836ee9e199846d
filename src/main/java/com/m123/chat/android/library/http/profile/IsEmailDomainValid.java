/*
 * Sends an e-mail address to profile/email/domain without a session id. isDomainValid exposes the
 * "domainValid" flag of the reply; CheckDnsForEmail asks its question on a separate endpoint.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Asks whether the domain of an e-mail address is accepted for a profile.
 */
public class IsEmailDomainValid extends Request {
	private final static String HTTP_FUNCTION = "profile/email/domain";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public IsEmailDomainValid(String configurationId, String email) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("email", email);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * Returns the parsed boolean, which reflects no reply until the request has run.
	 */
	public boolean isDomainValid() {
		return saxHandler.getBoolValue("domainValid");
	}
}
