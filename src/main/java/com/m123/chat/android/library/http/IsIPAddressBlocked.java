/*
 * Asks the server whether the address the device connects from is blocked. Only the
 * configurationId is sent, so the server must judge the address from the connection itself.
 * isBlocked reads the parsed "blocked" value after a send.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Asks whether the address the device connects from is blocked.
 */
public class IsIPAddressBlocked extends Request {
	private final static String HTTP_FUNCTION = "access/blocked";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public IsIPAddressBlocked(String configurationId) {
		super(null, HTTP_FUNCTION, configurationId);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public boolean isBlocked() {
		// The result comes from the handler, so it is meaningful only after a send.
		return saxHandler.getBoolValue("blocked");
	}
}
