/*
 * Sends a hotline mail built from the session, the sender and hotline addresses, a title, a
 * message and a set of device details. Each constructor parameter becomes one argument, and some
 * are renamed on the way: sessionIdentifier is sent as "sessionId", mobileResolutionScreen as
 * "screenResolution", mobileDensityScreen as "screenDensity" and mobileConnectionType as
 * "connectionType". A null parameter is not sent at all. Only the error code of the reply is used,
 * through isCodeOk.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Sends a mail to the hotline, with the description of the device.
 */
public class SendMailHotline extends Request {
	private final static String HTTP_FUNCTION = "mail/hotline";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public SendMailHotline(String configurationId, String sessionIdentifier, String persistentId, String senderAddressMail,
			String hotlineAddressMail, String title, String message, String appName, String appVersion,
			String mobileIdentifier, String mobileResolutionScreen, String mobileDensityScreen, String sdkVersion,
			String mobileModel, String mobileConnectionType) {
		// The configurationId argument comes first, followed by the fourteen arguments below in
		// this order.
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
		addArguments("persistentId", persistentId);
		addArguments("senderMail", senderAddressMail);
		addArguments("hotlineMail", hotlineAddressMail);
		addArguments("title", title);
		addArguments("message", message);
		addArguments("appName", appName);
		addArguments("appVersion", appVersion);
		addArguments("mobileIdentifier", mobileIdentifier);
		addArguments("screenResolution", mobileResolutionScreen);
		addArguments("screenDensity", mobileDensityScreen);
		addArguments("sdkVersion", sdkVersion);
		addArguments("mobileModel", mobileModel);
		addArguments("connectionType", mobileConnectionType);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
