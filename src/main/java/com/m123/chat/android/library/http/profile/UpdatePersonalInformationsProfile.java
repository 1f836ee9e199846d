/*
 * Sends the session id and five integer settings to profile/personal/update. The reply is parsed
 * into a SaxValuesHandler and is not read here.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Updates the personal information of the user of the session and what it looks for.
 */
public class UpdatePersonalInformationsProfile extends Request {
	private final static String HTTP_FUNCTION = "profile/personal/update";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public UpdatePersonalInformationsProfile(String configurationId, String sessionIdentifier, int serviceType,
			int profileType, int sexPartner, int weight, int height) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		addArguments("serviceType", Integer.toString(serviceType));
		// The argument names differ from the parameter names: profileType goes as "datingType" and
		// sexPartner as "datingSex". A change on either side must keep this mapping.
		addArguments("datingType", Integer.toString(profileType));
		addArguments("datingSex", Integer.toString(sexPartner));
		// All values are sent as decimal text, and no value means "no change", so weight and
		// height are always sent, even when 0.
		addArguments("weight", Integer.toString(weight));
		addArguments("height", Integer.toString(height));
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
