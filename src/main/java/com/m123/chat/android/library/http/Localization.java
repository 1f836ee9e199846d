/*
 * Asks the server for the country code and the subdivision id of a latitude and longitude. A null
 * location sends only configurationId, leaving the server to place the request some other way.
 * After a send, the two getters read the parsed "countryCode" and "subdivisionId" values.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Gets the country and the subdivision (department) of a location.
 */
public class Localization extends Request {
	private final static String HTTP_FUNCTION = "access/localization";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	public Localization(String configurationId, UserLocation location) {
		super(null, HTTP_FUNCTION, configurationId);
		// Both coordinates are added, or neither is.
		if (location != null) {
			addArguments("latitude", Double.toString(location.getLatitude()));
			addArguments("longitude", Double.toString(location.getLongitude()));
		}
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * @return the ISO alpha-3 code of the country
	 */
	public String getCountryCode() {
		return saxHandler.getValue("countryCode");
	}

	/**
	 * The subdivision id comes back as a string, the same form GetDepartments uses for department
	 * ids.
	 */
	public String getSubdivisionId() {
		return saxHandler.getValue("subdivisionId");
	}
}
