/*
 * Sends a message through live/message/send and turns the reply into an android.os.Message for the
 * Handler given at construction. The constructor keeps the text, content, automatic flag and
 * recipient volatile id, so they can be put back into the result message, and it adds every value
 * to the request arguments. After the base Request parses the reply into the SaxValuesHandler,
 * getResultMessage starts from the base message and attaches a Bundle. On success the Bundle holds
 * the message id, text, content, automatic flag and a User for the recipient; otherwise it holds
 * only the recipient nickname.
 */
package com.m123.chat.android.library.http.live.message;

import android.os.Bundle;
import android.os.Handler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;

/**
 * Sends a message from the user of the session to a live user. The handler then gets what=999008
 * with the message sent and the recipient (its connected state from the reply), or what=3908 with
 * the nickname of the recipient when the recipient has blocked the sender, or what=the error code.
 */
public class SendMessage extends Request {
	private final static String HTTP_FUNCTION = "live/message/send";
	private final SaxValuesHandler saxHandler = new SaxValuesHandler();

	/**
	 * Kept from the constructor so getResultMessage can report what was sent without reading it
	 * from the reply.
	 */
	private final String text;
	private final Content content;
	/**
	 * True exactly when a sender persistent id was given.
	 */
	private final boolean automatic;
	private final String recipientVolatileId;

	/**
	 * Sends as the session user itself: it passes a null sender persistent id, which leaves
	 * automatic false.
	 */
	public SendMessage(String configurationId, Handler handler, String sessionIdentifier, String recipientVolatileId,
			String recipientPersistentId, String text, long lastMessageId, Content content, String nickname, short priority) {
		this(configurationId, handler, sessionIdentifier, recipientVolatileId, recipientPersistentId, text, lastMessageId,
				content, nickname, priority, null);
	}

	/**
	 * With a sender persistent id, an automatic message sent on behalf of the user of the session.
	 */
	public SendMessage(String configurationId, Handler handler, String sessionIdentifier, String recipientVolatileId,
			String recipientPersistentId, String text, long lastMessageId, Content content, String nickname, short priority,
			String senderPersistentId) {
		super(handler, HTTP_FUNCTION, configurationId);
		this.text = text;
		this.content = content;
		this.automatic = senderPersistentId != null;
		this.recipientVolatileId = recipientVolatileId;
		addArguments("sessionId", sessionIdentifier);
		addArguments("volatileId", recipientVolatileId);
		addArguments("persistentId", recipientPersistentId);
		addArguments("text", text);
		addArguments("lastMessageId", Long.toString(lastMessageId));
		// Only the database id of the content travels with the request. The Content object itself
		// stays in the field and is returned in the result message.
		addArguments("contentId", content != null ? String.valueOf(content.getDatabaseId()) : null);
		addArguments("nickname", nickname);
		addArguments("priority", Short.toString(priority));
		addArguments("senderPersistentId", senderPersistentId);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	@Override
	protected android.os.Message getResultMessage() {
		// The base message is reused, so whatever the base Request set on it stays unless it is
		// overwritten below.
		android.os.Message message = super.getResultMessage();
		Bundle data = new Bundle();
		if (isCodeOk()) {
			message.what = 999008;
			String messageId = saxHandler.getValue("messageId");
			// A missing messageId in the reply gives 0 instead of an exception. A value that is
			// not a number still makes Long.parseLong throw a NumberFormatException.
			data.putLong("messageId", messageId != null ? Long.parseLong(messageId) : 0);
			data.putString("messageText", text);
			data.putParcelable("messageContents", content);
			data.putBoolean("messageAutomatic", automatic);
			// The recipient User draws on two sources: the persistent id, nickname and connected
			// state come from the reply, while the volatile id is the one given to the
			// constructor.
			User recipient = new User();
			recipient.setPersistentId(saxHandler.getValue("recipientId"));
			recipient.setVolatileId(recipientVolatileId);
			recipient.setNickname(saxHandler.getValue("recipientNickname"));
			recipient.setConnected(saxHandler.getBoolValue("connected"));
			data.putParcelable("USER", recipient);
		} else {
			// On failure, the what set by the base Request is left as it is, and only the
			// recipient nickname, which may be null, is added.
			data.putString("messageReceiverPseudo", saxHandler.getValue("recipientNickname"));
		}
		message.setData(data);
		return message;
	}
}
