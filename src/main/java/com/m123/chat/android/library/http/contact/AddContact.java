/*
 * Asks the server to put a user on list 0 or list 1. The list number and profileId are always sent
 * as decimal text, so a profile id of 0 is sent as "0" and not left out. volatileId is omitted
 * when null. Only the error code of the reply matters.
 */
package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Adds a user to a contact list (0 buddy list, 1 black list), taking it off the other list. The
 * user is given by its profile id, or by its volatile id when the profile id is 0.
 */
public class AddContact extends Request {
	private final static String HTTP_FUNCTION = "contact/add";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public AddContact(String configurationId, String sessionIdentifier, int list, int profileId, String volatileId) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// Integer.toString turns list 1 into "1"; the code does not check the range.
		addArguments("list", Integer.toString(list));
		addArguments("profileId", Integer.toString(profileId));
		// Sent alongside profileId, so the server receives both ids when both are given.
		addArguments("volatileId", volatileId);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
