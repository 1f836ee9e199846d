/*
 * Fetches one page of live users matching a CriteriaUser. Page, sex, ages, picture flag and max
 * are always sent as text; country is left out when null. The reply is parsed under the "users"
 * key and read back with getUsers.
 */
package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

/**
 * Gets a page of the live users that fit the criteria.
 */
public class GetUsersAndBotsWithCriteriaToLive extends Request {
	private final static String HTTP_FUNCTION = "live/user/search";
	private final SaxUsersHandler saxHandler = new SaxUsersHandler("users");

	/**
	 * criteriaUser is dereferenced for every field, so it must not be null.
	 */
	public GetUsersAndBotsWithCriteriaToLive(String configurationId, String sessionIdentifier, int page, CriteriaUser criteriaUser) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// The page number is sent as decimal text, for example page 2 becomes "2"; the code sets
		// no limit on it.
		addArguments("page", Integer.toString(page));
		addArguments("sex", Integer.toString(criteriaUser.getSex()));
		addArguments("ageMin", Integer.toString(criteriaUser.getAgeMin()));
		addArguments("ageMax", Integer.toString(criteriaUser.getAgeMax()));
		addArguments("country", criteriaUser.getCountry());
		// Boolean.toString sends "true" or "false".
		addArguments("withPicture", Boolean.toString(criteriaUser.isWithPicture()));
		addArguments("max", Integer.toString(criteriaUser.getMax()));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public ArrayList<User> getUsers() {
		// The key matches the name given to SaxUsersHandler in the field initializer.
		return saxHandler.getUsers("users");
	}
}
