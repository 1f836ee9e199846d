/*
 * Parses a literal XML reply with a namespace-aware JDK SAX reader through SaxConfigurationHandler
 * and checks the Configuration it builds: listed timer and action values become the gaps between
 * them, non-numeric or empty tokens are dropped, and the nested last-version block fills the
 * versioning object.
 */
package com.m123.chat.android.library.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.http.saxHandler.SaxConfigurationHandler;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

public class SaxConfigurationHandlerTest {

    /**
     * A new handler is made per call and read only after parse returns, so each test sees just its
     * own document.
     */
    private static Configuration parse(String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        SaxConfigurationHandler handler = new SaxConfigurationHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler.getConfiguration();
    }

    @Test
    public void cumulativeTimersBecomeGapsAndVersionBlockFillsVersioning() throws Exception {
        Configuration configuration = parse("<reply><errorCode>0</errorCode><configuration>"
                + "<interstitielRefreshTimerAdmob>30 90 150</interstitielRefreshTimerAdmob>"
                + "<interstitielRefreshAction>2 x 5  9</interstitielRefreshAction>"
                + "<allowConnectiontimeOut>120</allowConnectiontimeOut>"
                + "<lastVersionConfiguration><lastVersionCode>7</lastVersionCode>"
                + "<lastVersionName>2.1</lastVersionName><forceUpdate>true</forceUpdate></lastVersionConfiguration>"
                + "</configuration></reply>");

        // Each listed value after the first becomes its gap from the one before: timers give 30,
        // then 90-30=60, then 150-90=60; actions give 2, then 5-2=3, then 9-5=4.
        assertEquals(Arrays.asList(30, 60, 60), configuration.getITRefreshTimers());
        // "x" and the empty token of the double space are skipped
        assertEquals(Arrays.asList(2, 3, 4), configuration.getITRefreshActions());
        // The reply's allowConnectiontimeOut value is what getCheckStateAfterConnectionTime
        // returns, so the element name and the getter name differ.
        assertEquals(120, configuration.getCheckStateAfterConnectionTime());
        // These three values come from inside lastVersionConfiguration, not from direct children
        // of configuration.
        assertEquals(7, configuration.getVersionning().getLastVersionCode());
        assertEquals("2.1", configuration.getVersionning().getLastVersionName());
        assertTrue(configuration.getVersionning().isForceUpdate());
    }
}
