/*
 * Fetches the country list in a given language. The request sends configurationId and language; a
 * null language is simply left out by addArguments. getCountries turns each parsed item of
 * "countries" into a Country with its ISO alpha-3 code and label.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gets the countries, labelled in the given language.
 */
public class GetCountries extends Request {
	private final static String HTTP_FUNCTION = "country/list";
	/**
	 * The "countries" name given here is the same key getCountries reads the items back with.
	 */
	private final SaxValuesHandler saxHandler = new SaxValuesHandler("countries");

	public GetCountries(String configurationId, String language) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("language", language);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public ArrayList<Country> getCountries() {
		// A new list is built on each call. Keys missing from an item become null fields, since
		// HashMap.get returns null.
		ArrayList<Country> countries = new ArrayList<Country>();
		for (HashMap<String, String> item : saxHandler.getItems("countries")) {
			Country country = new Country();
			country.setIsoApha3Code(item.get("isoCode"));
			country.setLabel(item.get("label"));
			countries.add(country);
		}
		return countries;
	}
}
