/*
 * Requests the application configuration for a configuration id. The only argument sent is the
 * configurationId added by Request, and SaxConfigurationHandler builds the Configuration from the
 * XML reply.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxConfigurationHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

/**
 * Gets the configuration values of the application.
 */
public class GetConfiguration extends Request {
	private final static String HTTP_FUNCTION = "configuration/get";
	/**
	 * One handler per request object, so each instance holds the result of its own send.
	 */
	private final SaxConfigurationHandler saxHandler = new SaxConfigurationHandler();

	public GetConfiguration(String configurationId) {
		super(null, HTTP_FUNCTION, configurationId);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * @return the configuration, null when the reply gave none
	 */
	public Configuration getConfiguration() {
		// Returns what the handler parsed, so call it after a send.
		return saxHandler.getConfiguration();
	}
}
