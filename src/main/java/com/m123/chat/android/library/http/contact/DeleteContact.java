/*
 * Asks the server to remove a profile id from list 0 or list 1 for the session's user. The list
 * and profileId are always sent as decimal text, and only the error code of the reply is used.
 */
package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Removes a profile from a contact list (0 buddy list, 1 black list).
 */
public class DeleteContact extends Request {
	private final static String HTTP_FUNCTION = "contact/delete";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public DeleteContact(String configurationId, String sessionIdentifier, int list, int profileId) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		addArguments("list", Integer.toString(list));
		// Unlike AddContact, no volatile id is sent, so only profile ids can be removed.
		addArguments("profileId", Integer.toString(profileId));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
