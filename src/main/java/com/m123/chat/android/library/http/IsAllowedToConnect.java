/*
 * Asks the server whether this device may connect, optionally giving its coordinates. The results
 * are read after a send through the handler values "allowed", "appName" and "appUrl". The last two
 * name and locate the other application the reply points to.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Asks whether the device may connect from where it is; when not, the reply names the application
 * to go to instead.
 */
public class IsAllowedToConnect extends Request {
	private final static String HTTP_FUNCTION = "access/allowed";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public IsAllowedToConnect(String configurationId, String mobileIdentifier, UserLocation location) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("mobileIdentifier", mobileIdentifier);
		// Latitude and longitude are sent together or not at all; with a null location only
		// configurationId and mobileIdentifier go out.
		if (location != null) {
			// Double.toString gives the decimal text, for example 48.8566 becomes "48.8566".
			addArguments("latitude", Double.toString(location.getLatitude()));
			addArguments("longitude", Double.toString(location.getLongitude()));
		}
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public boolean isAllowed() {
		// The parsed "allowed" value is read as a boolean, so it is meaningful only after a send.
		return saxHandler.getBoolValue("allowed");
	}

	public String getName() {
		return saxHandler.getValue("appName");
	}

	public String getUrl() {
		return saxHandler.getValue("appUrl");
	}
}
