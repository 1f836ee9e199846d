package com.m123.chat.android.library.handler;

import android.os.Handler;
import android.os.Looper;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;

/**
 * Handles send confirmations on the main thread. It stores the sent message in the current dialog
 * without touching any view.
 */
public class SendMessageAutomaticHandler extends Handler {

    private Manager manager;

    /**
     * Constructorr
     *
     * @param pManager a manager
     */
    public SendMessageAutomaticHandler(final Manager pManager) {
        // Bound to the main looper, so the dialog's message list is changed on the main thread
        // only.
        super(Looper.getMainLooper());
        this.manager = pManager;
    }

    /**
     * Methodd to add a message from a Handler Message
     *
     * @param pMessage a message engine
     * @param pId      a message id
     * @param pContent a content
     * @param pAuto    a boolean to specify of the message has been sent automatically
     */
    private void addMessageToDialog(final String pMessage, final long pId, final Content pContent, final boolean pAuto) {
        //Message are pushed and retrieve by index, so lets calculate the new index
        int index = 0;
        // The new index is one past the highest existing index, so indices 0, 2 and 5 give 6. An
        // empty or missing list gives 0. Negative indices count as 0, so a list of only negatives
        // gives 1.
        if (this.manager.getCurrentDialog() != null && this.manager.getCurrentDialog().getMessages() != null && this.manager.getCurrentDialog().getMessages().size() > 0) {
            for (final Message message : this.manager.getCurrentDialog().getMessages()) {
                if (message != null) {
                    if (message.getIndexInDialog() > index) {
                        index = message.getIndexInDialog();
                    }
                }
            }
            index = index + 1;
        }

        if (this.manager.getCurrentDialog() != null) {
            final Message message = new Message();
            message.setId(pId);
            message.setIndexInDialog(index);
            // Sent messages are always stored as unread here, and the id is set even when it is 0.
            message.setIsRead(false);

            if (pAuto) {
                message.setPropertyMessageSendAuto(true);
            }

            if (this.manager.getCurrentDialog().getOtherUser() != null) {
                message.setRecipientPersistentIdentification(this.manager.getCurrentDialog().getOtherUser().getPersistentId());
            }
            if (this.manager.getUser() != null) {
                message.setSenderPersistentIdentification(this.manager.getUser().getPersistentId());
            }
            message.setText(pMessage);

            //If there is a content
            if (pContent != null) {
                final ArrayList<Content> contents = new ArrayList<>();
                contents.add(pContent);
                message.setContents(contents);
            }

            //lets determine is the new messages should be priority
            final boolean thereIsPP = this.manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));
            final boolean thereIsTM = this.manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
            // Either subscription marks the message as priority 1. Otherwise the priority is left
            // as it is.
            final boolean thereIsSubscription = thereIsPP || thereIsTM ? true : false;
            if (thereIsSubscription) {
                message.setPriority((short) 1);
            }

            // Without a message list or another user, the built message is dropped.
            if (this.manager.getCurrentDialog().getMessages() != null && this.manager.getCurrentDialog().getOtherUser() != null) {
                // The new-messages poll may have brought the sent message already (same id).
                if (!this.manager.getCurrentDialog().getMessages().contains(message)) {
                    this.manager.getCurrentDialog().getMessages().add(message);
                }
                // Re-registers the current dialog under the other user's persistent id.
                this.manager.addDialog(this.manager.getCurrentDialog().getOtherUser().getPersistentId(), this.manager.getCurrentDialog());
            }
        }
    }

    @Override
    public void handleMessage(final android.os.Message pMsg) {
        // Only code 999008 is handled. Any exception while reading the bundle or storing the
        // message is dropped silently.
        try {
            //message sent
            if (pMsg.what == 999008) {
                //id of the sent message
                final long id = pMsg.getData().getLong("messageId");
                final String message = pMsg.getData().getString("messageText");
                final Content content = pMsg.getData().getParcelable("messageContents");
                final boolean autoMessageStart = pMsg.getData().getBoolean("messageAutomatic");
                addMessageToDialog(message, id, content, autoMessageStart);
            }
        } catch (final Exception pE) {
        }

    }
}
