/*
 * Lists the dialogs of the session user through live/message/list. A SaxDialogsHandler parses the
 * reply, and getResult wraps its dialogs together with the error code in a ChatResult.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxDialogsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.utils.result.ChatResult;

import java.util.ArrayList;

/**
 * Gets the dialogs of the user of the session, each with the other user and the messages.
 */
public class GetMessages extends Request {
	private final static String HTTP_FUNCTION = "live/message/list";
	private final SaxDialogsHandler saxHandler = new SaxDialogsHandler();

	public GetMessages(String configurationId, String sessionIdentifier) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("sessionId", sessionIdentifier);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	/**
	 * @return the dialogs with the error code of the request; no dialogs when it failed
	 */
	public ChatResult<ArrayList<Dialog>> getResult() {
		// The dialogs are handed over only when isCodeOk holds. Otherwise the ChatResult carries
		// null, and the caller must rely on the error code.
		return new ChatResult<ArrayList<Dialog>>(isCodeOk() ? saxHandler.getDialogs() : null, getErrorCode());
	}
}
