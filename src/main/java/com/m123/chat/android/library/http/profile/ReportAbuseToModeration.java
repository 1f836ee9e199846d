/*
 * Files a report with profile/report that names the reporter and the reported user, and optionally
 * one of that user's contents. Nothing is read back from the SaxValuesHandler reply.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Reports a user, or one of its contents, to the moderation.
 */
public class ReportAbuseToModeration extends Request {
	private final static String HTTP_FUNCTION = "profile/report";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public ReportAbuseToModeration(String configurationId, String sessionIdentifier, String reporterPersistentId,
			User reportedUser, Content content) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		addArguments("reporterId", reporterPersistentId);
		// reportedUser must not be null: its persistent id is read here, and a null user throws a
		// NullPointerException.
		addArguments("reportedId", reportedUser.getPersistentId());
		// Without a content, the contentId argument is null and the report is about the user
		// alone. With one, its database id is sent as text.
		addArguments("contentId", content != null ? String.valueOf(content.getDatabaseId()) : null);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
