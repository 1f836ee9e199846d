/*
 * Logs in with a nickname and password through profile/login, parsing the reply with a
 * SaxUsersHandler that fills three named user lists. The getters read the first "user" entry as
 * the logged-in user, plus the buddy and black lists, the new follower count and the session id.
 * Other requests take that session id as sessionIdentifier.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

/**
 * Opens a session for a profile; the reply gives the user, its contact lists, the number of new
 * followers and the session id.
 */
public class LoginProfile extends Request {
	private final static String HTTP_FUNCTION = "profile/login";
	/**
	 * The three names given here are the keys the getters below pass to getUsers, so a renamed
	 * list must change in both places.
	 */
	private final SaxUsersHandler saxHandler = new SaxUsersHandler("user", "buddyList", "blackList");

	public LoginProfile(String configurationId, String nickname, String password) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("nickname", nickname);
		addArguments("password", password);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * @return the user, null when the login failed
	 */
	public User getUser() {
		ArrayList<User> users = saxHandler.getUsers("user");
		// Only the first user is taken. An empty list, as on a failed login, gives null.
		return users.isEmpty() ? null : users.get(0);
	}

	public ArrayList<User> getBuddyList() {
		return saxHandler.getUsers("buddyList");
	}

	public ArrayList<User> getBlackList() {
		return saxHandler.getUsers("blackList");
	}

	public int getNbNewFollowers() {
		Integer count = saxHandler.getIntegerValue("nbNewFollowers");
		// A missing count reads as 0.
		return count != null ? count : 0;
	}

	public String getSessionIdentifier() {
		return saxHandler.getValue("sessionIdentifier");
	}
}
