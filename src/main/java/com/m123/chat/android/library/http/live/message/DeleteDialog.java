/*
 * Deletes the dialogs with several users in a single request to live/dialog/delete. Nothing is
 * read back from the reply beyond what the base Request keeps.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

import java.util.List;

/**
 * Deletes the dialogs of the user of the session with the given users.
 */
public class DeleteDialog extends Request {
	private final static String HTTP_FUNCTION = "live/dialog/delete";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public DeleteDialog(String configurationId, String sessionIdentifier, List<String> profilePersistentIds) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// The list becomes an array so that every persistent id goes under the one "persistentId"
		// argument. An empty list gives an empty array, and a null list throws a
		// NullPointerException here.
		addArguments("persistentId", profilePersistentIds.toArray(new String[0]));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
