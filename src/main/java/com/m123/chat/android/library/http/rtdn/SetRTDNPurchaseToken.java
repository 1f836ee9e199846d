/*
 * Sends a user id and a store purchase token to the rtdn/token/set function. The reply goes to a
 * SaxValuesHandler built without item names, so only its flat leaves and error code are kept.
 */
package com.m123.chat.android.library.http.rtdn;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Registers the token of a store purchase of a user, whose states then come from the store's
 * real-time developer notifications.
 */
public class SetRTDNPurchaseToken extends Request {
	private final static String HTTP_FUNCTION = "rtdn/token/set";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public SetRTDNPurchaseToken(String configurationId, int userId, String purchaseToken) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("userId", Integer.toString(userId));
		// The token is passed as given, with no check for null or empty.
		addArguments("purchaseToken", purchaseToken);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
