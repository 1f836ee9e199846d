/*
 * Requests the last RTDN state of the given store products for one user and turns the XML reply
 * into a list of LastRTDNProductState beans. The constructor queues the call arguments,
 * beforeParsing installs the SAX handler on the reader, and afterParsing copies the handler's list
 * into the field that the getter exposes.
 */
package com.m123.chat.android.library.http.rtdn;

import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxGetLastRTDNProductStateHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetLastRTDNProductsState extends Request {
	private final static String HTTP_FUNCTION = "rtdn/user/get";
	/**
	 * Holds the empty initial list until afterParsing runs, so a caller reading it earlier gets no
	 * products rather than null.
	 */
	private ArrayList<LastRTDNProductState> lastRTDNProductsState = new ArrayList<LastRTDNProductState>();
	private final SaxGetLastRTDNProductStateHandler saxHandler = new SaxGetLastRTDNProductStateHandler();

	public GetLastRTDNProductsState(String configurationId, int userId, String[] storeProductName) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("userId", Integer.toString(userId));
		addArguments("storeProductName", storeProductName);
	}

	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(this.saxHandler);
	}

	@Override
	protected void afterParsing() {
		this.lastRTDNProductsState = this.saxHandler.getLastRTDNProductsState();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * @return the lastRTDNProductsState
	 */
	public ArrayList<LastRTDNProductState> getLastRTDNProductsState() {
		return lastRTDNProductsState;
	}
}
