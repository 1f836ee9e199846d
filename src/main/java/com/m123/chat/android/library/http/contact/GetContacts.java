/*
 * Fetches the users on contact list 0 or list 1 for the session's user. It sends sessionId and the
 * list number, and the reply is parsed by SaxUsersHandler under the "users" key. getUsers reads
 * them back after a send.
 */
package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

/**
 * Gets the users of a contact list (0 buddy list, 1 black list).
 */
public class GetContacts extends Request {
	private final static String HTTP_FUNCTION = "contact/list";
	/**
	 * "users" must match the key getUsers passes to the handler.
	 */
	private final SaxUsersHandler saxHandler = new SaxUsersHandler("users");

	public GetContacts(String configurationId, String sessionIdentifier, int list) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		addArguments("list", Integer.toString(list));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public ArrayList<User> getUsers() {
		// Returns the handler's parsed list, so call it after a send.
		return saxHandler.getUsers("users");
	}
}
