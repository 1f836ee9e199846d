/*
 * Base class for every web-service call. A subclass collects its arguments in the constructor with
 * addArguments, then calls one of the synchronous sends. send checks the network, opens the
 * connection, posts or appends the arguments, and parses the XML reply with the subclass's
 * SaxHandler. The outcome is kept in errorCode, and the subclass's getters then read the parsed
 * values from its handler. Each instance holds the state of a single exchange, and nothing here
 * resets errorCode or the arguments between sends.
 */
package com.m123.chat.android.library.http.core;

import android.os.Handler;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.utils.ConnectivityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Base of the requests to the chat web service (R.string.HTTP_URL followed by the function path).
 * It sends the arguments by GET, by a form POST or in a multipart upload, parses the XML reply with
 * the handler of the subclass and keeps the error code: 0 ok, 1 HTTP failure, 2 no network, else
 * the code given by the server.
 */
public abstract class Request {
	private final Handler handler;
	private final String httpFunction;
	/**
	 * Pairs of name and value, in the order they were added; the same name may appear more than
	 * once.
	 */
	private final ArrayList<String[]> arguments = new ArrayList<String[]>();
	/**
	 * It starts at 0, so isCodeOk is true before any send.
	 */
	private int errorCode = 0;

	/**
	 * @param handler        the handler told of the result of an asynchronous send, may be null
	 * @param httpFunction   the function path, e.g. "profile/login"
	 * @param configurationId the configuration of the application, sent with every request
	 */
	protected Request(Handler handler, String httpFunction, String configurationId) {
		this.handler = handler;
		this.httpFunction = httpFunction;
		addArguments("configurationId", configurationId);
	}

	/**
	 * Adds one argument per value; null values are not sent.
	 */
	protected void addArguments(String name, String... values) {
		// A null array and null elements are skipped. For example, addArguments("a", "x", null,
		// "y") stores ["a","x"] and ["a","y"].
		if (values != null) {
			for (String value : values) {
				if (value != null) {
					arguments.add(new String[] { name, value });
				}
			}
		}
	}

	/**
	 * The hook runs before parsing; an override that replaces the content handler would take over
	 * where errorCode is read from.
	 */
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(getSaxHandler());
	}

	protected void afterParsing() {
	}

	protected abstract SaxHandler getSaxHandler();

	/**
	 * Sends the arguments in the query string of a GET and waits for the reply.
	 */
	public void synchronousSend() {
		// A null body is what makes send use GET with the arguments in the query string.
		send(null, null);
	}

	/**
	 * Sends the arguments in a form POST and waits for the reply.
	 */
	public void postSynchronousSend() {
		send("application/x-www-form-urlencoded", getQuery().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the arguments and a file (part "file") in a multipart POST and waits for the reply.
	 */
	protected void uploadSynchronousSend(String fileName, String mimeType, InputStream data) {
		// nanoTime makes the boundary differ between uploads; it is then repeated in the
		// Content-Type header so the server can split the parts.
		String boundary = "----ChatBoundary" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// Each argument becomes its own form-data part ahead of the file, written as UTF-8
			// text.
			for (String[] argument : arguments) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + argument[0] + "\"\r\n\r\n"
						+ argument[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			byte[] chunk = new byte[8192];
			// The stream is copied in 8 KB chunks until read returns -1, and the whole body is
			// held in memory before anything is sent.
			for (int n = data.read(chunk); n != -1; n = data.read(chunk)) {
				body.write(chunk, 0, n);
			}
			// The closing boundary has a leading CRLF that ends the file bytes and a trailing "--"
			// that ends the message.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A read failure means nothing is sent at all, and the error is reported the same way
			// as an HTTP failure.
			errorCode = 1;
			return;
		}
		send("multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/**
	 * Sends the request on a new thread; then the handler, if any, gets the result message.
	 */
	public void asynchronousSend() {
		// This always uses the GET path, and errorCode is written on the worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronousSend();
				if (handler != null) {
					// The message is sent only after synchronousSend returns, so its what holds
					// the final code: 0, 1, 2 or the server's code.
					handler.sendMessage(getResultMessage());
				}
			}
		}).start();
	}

	/**
	 * @return the message for the handler after an asynchronous send: what is the error code
	 */
	protected android.os.Message getResultMessage() {
		android.os.Message message = new android.os.Message();
		message.what = errorCode;
		return message;
	}

	/**
	 * GET when body is null, else POST of the body.
	 */
	private void send(String contentType, byte[] body) {
		// With no network, no connection is opened and errorCode becomes 2.
		if (!ConnectivityUtils.isConnectedAndAvailable()) {
			errorCode = 2;
			return;
		}
		HttpURLConnection connection = null;
		try {
			String url = ChatApplication.getInstance().getString(R.string.HTTP_URL) + httpFunction;
			// The URL is the HTTP_URL resource followed by httpFunction, for example HTTP_URL +
			// "country/list?configurationId=…&language=fr" for a GET.
			connection = (HttpURLConnection) new URL(body == null ? url + "?" + getQuery() : url).openConnection();
			// A 15 s connect timeout and a 30 s read timeout; either one ends in the catch with
			// errorCode 1.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// Any status other than 200 gives errorCode 1 without parsing the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = 1;
				return;
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The parser is namespace-aware, so the handlers see local names and namespace URIs
			// rather than raw prefixed names.
			factory.setNamespaceAware(true);
			XMLReader xr = factory.newSAXParser().getXMLReader();
			beforeParsing(xr);
			xr.parse(new InputSource(connection.getInputStream()));
			afterParsing();
			// After a parse that succeeded, the server's own code from the reply becomes the
			// result, so errorCode can be non-zero even when HTTP succeeded.
			errorCode = getSaxHandler().getErrorCode();
		} catch (Exception e) {
			// Any exception, including malformed XML or a bad URL, is reported as 1.
			errorCode = 1;
		} finally {
			if (connection != null) {
				// The connection is closed on every path, including the early return on a non-200
				// status.
				connection.disconnect();
			}
		}
	}

	private String getQuery() {
		StringBuilder query = new StringBuilder();
		try {
			for (String[] argument : arguments) {
				if (query.length() > 0) {
					query.append('&');
				}
				// Only the values are URL-encoded, not the names. For example, the pairs title="a
				// b" and list="0" give "title=a+b&list=0".
				query.append(argument[0]).append('=').append(URLEncoder.encode(argument[1], "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is always supported.
		}
		return query.toString();
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Server codes count as failures too, so only 0 means the call succeeded end to end.
	 */
	public boolean isCodeOk() {
		return errorCode == 0;
	}
}
