/*
 * Puts the session's user online and gets back the volatile id of this live session. The
 * coordinates arrive as strings already, and each is left out when null, as is mobileIdentifier.
 * getVolatileId reads the parsed "volatileId" value after a send.
 */
package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Puts the user of the session online, at the given coordinates if any; the reply gives the
 * volatile id of this live session.
 */
public class ConnectToLive extends Request {
	private final static String HTTP_FUNCTION = "live/connect";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public ConnectToLive(String configurationId, String sessionIdentifier, String latitude, String longitude, String mobileIdentifier) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		// Latitude and longitude are added separately, so one may be sent without the other.
		addArguments("latitude", latitude);
		addArguments("longitude", longitude);
		addArguments("mobileIdentifier", mobileIdentifier);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public String getVolatileId() {
		// This is the same kind of id AddContact can take in place of a profile id of 0.
		return saxHandler.getValue("volatileId");
	}
}
