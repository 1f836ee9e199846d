/*
 * Registers a new profile through profile/create with no session id, turning every account and
 * search setting into a text argument. The reply is parsed into a SaxValuesHandler, from which
 * nothing is read here, so the outcome is known only through the base Request.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

import java.util.Date;

/**
 * Creates a profile.
 */
public class CreateProfile extends Request {
	private final static String HTTP_FUNCTION = "profile/create";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public CreateProfile(String configurationId, String nickname, String password, String email, int sex, Date birthDate,
			String countryIso3, String departmentId, boolean hasAcceptedEmail, int searchSex, int searchType, int datingType,
			boolean userFromSns) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("nickname", nickname);
		addArguments("password", password);
		addArguments("email", email);
		addArguments("sex", Integer.toString(sex));
		// The birth date travels as epoch milliseconds; for example, a Date whose getTime is
		// 86400000 becomes "86400000". A null date gives a null argument.
		addArguments("birthDate", birthDate != null ? Long.toString(birthDate.getTime()) : null);
		addArguments("country", countryIso3);
		addArguments("department", departmentId);
		// Booleans are sent as "true" or "false" through Boolean.toString.
		addArguments("acceptedEmail", Boolean.toString(hasAcceptedEmail));
		addArguments("searchSex", Integer.toString(searchSex));
		addArguments("searchType", Integer.toString(searchType));
		addArguments("datingType", Integer.toString(datingType));
		addArguments("fromSns", Boolean.toString(userFromSns));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
