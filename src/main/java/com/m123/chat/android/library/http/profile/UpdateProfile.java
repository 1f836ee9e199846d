/*
 * Sends account fields of the session user to profile/update; each absent optional value becomes a
 * null argument. The reply, parsed into a SaxValuesHandler, is not read here.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

import java.util.Date;

/**
 * Updates the account or the description of the user of the session; a sex of -1 and null values
 * are left unchanged.
 */
public class UpdateProfile extends Request {
	private final static String HTTP_FUNCTION = "profile/update";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public UpdateProfile(String configurationId, String sessionIdentifier, int sex, Date birthDate, String country,
			String department, String password, String description) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// -1 marks an unchanged sex; for example, sex 1 sends "1" while -1 sends null.
		addArguments("sex", sex != -1 ? Integer.toString(sex) : null);
		// A given date is sent as epoch milliseconds from getTime, the same form CreateProfile
		// uses.
		addArguments("birthDate", birthDate != null ? Long.toString(birthDate.getTime()) : null);
		addArguments("country", country);
		addArguments("department", department);
		addArguments("password", password);
		addArguments("description", description);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
