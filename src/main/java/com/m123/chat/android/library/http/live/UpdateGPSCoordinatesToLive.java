/*
 * Sends the session id and a coordinate string to live/gps/update. The reply is parsed into a
 * SaxValuesHandler, but no value is read from it here, so callers learn the outcome only through
 * the base Request.
 */
package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Updates the position of the user of the session, given as "latitude;longitude".
 */
public class UpdateGPSCoordinatesToLive extends Request {
	private final static String HTTP_FUNCTION = "live/gps/update";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	/**
	 * The coordinate is passed on as given, with no check of its format, so the caller must build
	 * the "latitude;longitude" form.
	 */
	public UpdateGPSCoordinatesToLive(String configurationId, String sessionIdentifier, String coordinate) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		addArguments("coordinate", coordinate);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
