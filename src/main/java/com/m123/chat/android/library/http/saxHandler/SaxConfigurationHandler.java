/*
 * Builds one Configuration from the configuration XML reply, with a nested Versioning for the
 * lastVersionConfiguration block. startElement opens these two container objects and gives every
 * other element a fresh text buffer. endElement feeds the closing tag to the open Versioning,
 * reads the interstitial timer list, the action list and the connection timeout into the
 * Configuration, then drops the buffer. The Versioning is attached and cleared when its block
 * closes, so later tags no longer reach setVersionningAttributes.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Versioning;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxConfigurationHandler extends SaxHandler {
	private Configuration configuration = null;
	private Versioning versionning = null;

	public Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		if (localName.equalsIgnoreCase("configuration")) {
			configuration = new Configuration();
		} else if (localName.equalsIgnoreCase("lastVersionConfiguration")) {
			versionning = new Versioning();
		} else {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {

		super.endElement(namespaceURI, name, qName);

		// This runs before the branch below, so the closing lastVersionConfiguration tag is also
		// passed to the setter before the object is attached.
		if (versionning != null) {
			setVersionningAttributes(versionning, name);
		}

		if (name.equalsIgnoreCase("configuration")) {
			// No Action
		} else if (name.equalsIgnoreCase("interstitielRefreshTimerAdmob")) {
			String interstitielRefreshTimer = getString(buffer);
			ArrayList<Integer> itRefreshTimer = new ArrayList<Integer>();
			if (interstitielRefreshTimer != null && interstitielRefreshTimer.length() > 0) {
				String[] itr = interstitielRefreshTimer.split(" ");
				if (itr.length > 0) {
					ArrayList<Integer> itrInt = new ArrayList<Integer>();
					for (String currentItr : itr) {
						try {
							// Tokens that are not integers are skipped, so "10 x 30" yields the
							// values 10 and 30.
							itrInt.add(Integer.valueOf(currentItr));
						} catch (Exception e) {

						}
					}
					if (itrInt.size() > 0) {
						// Values are cumulative: keep the first one, then the gap to the previous one
						for (int i = 0; i < itrInt.size(); i++) {
							if (i == 0) {
								// Example: "10 30 60" gives timers of 10, 20 and 30.
								itRefreshTimer.add(itrInt.get(i));
							} else {
								itRefreshTimer.add(itrInt.get(i) - itrInt.get(i - 1));
							}
						}
						configuration.setITRefreshTimers(itRefreshTimer);
					}
				}
			}
		} else if (name.equalsIgnoreCase("interstitielRefreshAction")) {
			String interstitielRefreshAction = getString(buffer);
			ArrayList<Integer> itRefreshActionsRank = new ArrayList<Integer>();
			if (interstitielRefreshAction != null && interstitielRefreshAction.length() > 0) {
				String[] itr = interstitielRefreshAction.split(" ");
				if (itr.length > 0) {
					ArrayList<Integer> itrInt = new ArrayList<Integer>();
					for (String currentItr : itr) {
						try {
							itrInt.add(Integer.valueOf(currentItr));
						} catch (Exception e) {

						}
					}
					// This is the same conversion as for the timers: "2 5 9" becomes ranks 2, 3
					// and 4, and if no token parses, setITRefreshActions is not called.
					if (itrInt.size() > 0) {
						for (int i = 0; i < itrInt.size(); i++) {
							if (i == 0) {
								itRefreshActionsRank.add(itrInt.get(i));
							} else {
								itRefreshActionsRank.add(itrInt.get(i) - itrInt.get(i - 1));
							}

						}
						configuration.setITRefreshActions(itRefreshActionsRank);
					}
				}
			}
		} else if (name.equalsIgnoreCase("lastVersionConfiguration")) {
			configuration.setVersionning(versionning);
			versionning = null;
		} else if (name.equalsIgnoreCase("allowConnectiontimeOut")) {
			configuration.setCheckStateAfterConnectionTime(getInt(buffer));
		}

		buffer = null;
	}
}
