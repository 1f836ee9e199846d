package com.m123.chat.android.library.handler;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ChatMessagesAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatFragment;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.utils.promotionalAdvantages.ChatMessage;
import com.m123.chat.android.library.utils.promotionalAdvantages.PromotionalMessage;

import java.util.ArrayList;

/**
 * Handler for the result of sending a message
 */
public class SendMessageHandler extends Handler {

    /**
     * The chat fragment
     **/
    private ChatFragment chatFragment;

    /**
     * An adapter with all the messages
     */
    private ChatMessagesAdapter chatMessagesAdapter;

    /**
     * The manager instance
     **/
    private Manager manager;

    /**
     * Constructorr
     *
     * @param pManager          a manager instance
     * @param pChatFragment     a chat fragment
     * @param pChatMessagesAdap a chat message adapter
     */
    public SendMessageHandler(final Manager pManager, final ChatFragment pChatFragment, final ChatMessagesAdapter pChatMessagesAdap) {
        // Bound to the main looper, so list changes and adapter notifications happen on the UI
        // thread.
        super(Looper.getMainLooper());
        this.manager = pManager;
        this.chatFragment = pChatFragment;
        this.chatMessagesAdapter = pChatMessagesAdap;
    }

    @Override
    public void handleMessage(final Message pMsg) {
        try {
            if (pMsg.what == 999008) {
                //Counter msg send
                ChatApplication.getInstance().incrCounterMsgSent();

                //id of the sent message
                final long id = pMsg.getData().getLong("messageId");

                final String message = pMsg.getData().getString("messageText");
                final Content content = pMsg.getData().getParcelable("messageContents");
                final boolean autoMessageStart = pMsg.getData().getBoolean("messageAutomatic");
                // The sent-message counter is incremented before this call, so the promotional
                // check sees a count that includes this message.
                updateView(message, id, content, autoMessageStart);

                //Check the connection status of the recipient
                final User recipient = pMsg.getData().getParcelable("USER");
                // This ends true only when a recipient is present and reports connected. A missing
                // recipient counts as disconnected and is broadcast with a null extra.
                boolean recipientConnected = true;
                if (recipient != null && recipient.getConnected()) {
                    recipientConnected = recipient.getConnected();
                } else {
                    recipientConnected = false;
                }

                //The recipient is not connected, we inform the activity
                if (!recipientConnected) {
                    //broad cast that sent a message to all fragment, to handle latter
                    final Intent intent = new Intent("com.m123.chat.android.library.RecipientDisconnectedEvent");
                    //Let's inform to the activator that the recipient is not connected
                    intent.putExtra("USER_DISCONNECTED", recipient);
                    if (this.chatFragment.getActivity() != null) {
                        this.chatFragment.getActivity().sendBroadcast(intent);
                    }
                } else {
                    // The priority toast is shown only to subscribed users whose recipient is
                    // connected.
                    if (this.manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))
                            || this.manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID))) {
                        //Display info with a toast
                        ViewUtils.alert(ChatApplication.getInstance().getResources().getString(R.string.priorityMsgSent));
                    }
                }

            } else if (pMsg.what == 3908) {
                //Pseudo of the receiver that has inhibed the user
                final String pseudoReceiver = pMsg.getData().getString("messageReceiverPseudo");
                // The toast needs a displayable pseudo, which replaces the {pseudo} placeholder.
                if (!TextUtils.isEmpty(UserUtils.getPseudoToDisplay(pseudoReceiver))) {
                    //Display info with a toast
                    ViewUtils.alert(ChatApplication.getInstance().getString(R.string.senderInhibed).replace("{pseudo}", UserUtils.getPseudoToDisplay(pseudoReceiver)));
                }
            }

            // Runs after every message, whatever its code. The host activity must be a
            // MenuActivity; otherwise the cast fails and the catch below drops the exception.
            if (this.chatFragment.getActivity() != null) {
                ((MenuActivity) this.chatFragment.getActivity()).showDialogWidgetPermission();
            }

        } catch (final Exception pE) {
        }
    }

    /**
     * Methode to add to add a message on memory and update the view
     *
     * @param pMessage a message engine
     * @param pId      a message id
     * @param pContent a content
     * @param pAuto    a boolean to specify of the message has been sent automatically
     */
    private void updateView(final String pMessage, final long pId, final Content pContent, final boolean pAuto) {
        //Message are pushed and retrieve by index, so lets calculate the new index
        final Dialog currentDialog = this.manager.getCurrentDialog();
        int index = 0;
        // New index is the highest existing index plus one, or 0 for an empty or missing list.
        if (currentDialog != null && this.manager.getCurrentDialog().getMessages() != null && this.manager.getCurrentDialog().getMessages().size() > 0) {
            for (final com.m123.chat.android.library.bean.Message message : this.manager.getCurrentDialog().getMessages()) {
                if (message != null) {
                    if (message.getIndexInDialog() > index) {
                        index = message.getIndexInDialog();
                    }
                }
            }
            index = index + 1;
        }

        if (this.manager.getCurrentDialog() != null) {

            // addMessageToDialog dereferences getCurrentDialog without a check, so it is only
            // called after the null check above.
            addMessageToDialog(index, pMessage, pId, pContent, pAuto, false);

            // This matches the condition under which addMessageToDialog stores the message, so a
            // promotion only follows a stored message.
            if (this.manager.getCurrentDialog().getMessages() != null && this.manager.getCurrentDialog().getOtherUser() != null) {
                //lets send a promotional message if there are advantage on the app
                sendPromotionalAdvantageMessage(index);
            }

        }

        //Notify changes to the adapter
        if (this.chatMessagesAdapter != null) {
            // The adapter and the broadcast are refreshed even when no dialog is current.
            this.chatMessagesAdapter.notifyDataSetChanged();
        }

        //Inform the activity that the chat message adapter should be updated
        final Intent intent = new Intent("com.m123.chat.android.library.UpdateChatMessageAdapterEvent");
        if (this.chatFragment.getActivity() != null) {
            this.chatFragment.getActivity().sendBroadcast(intent);
        }

    }

    /**
     * Methode to send a promationalAdvantage message
     *
     * @param pIndexInDialog index in the dialog
     */
    private void sendPromotionalAdvantageMessage(final int pIndexInDialog) {
        //If there is advantage
        if (this.manager.isAdvantageAvailableOnApp()) {

            //does the custumer should see the advantage offre
            final PromotionalMessage promotionalMessage = ChatMessage.getPromotionalMessage(ChatApplication.getInstance().getCounterMsgSent(), this.manager);

            if (promotionalMessage != null) {
                final Content content = new Content();
                // The content id carries the drawable resource id as text.
                content.setId(promotionalMessage.getDrawableId() + "");

                //add the message to the dialog
                // Placed one index after the sent message. Id 0 leaves the id unset, and the
                // message is marked read, so it never gets priority.
                addMessageToDialog(pIndexInDialog + 1, promotionalMessage.getText(), 0, content, false, true);

            }
        }
    }

    /**
     * Methode to add a message from a Handler Message
     *
     * @param pIndexInDialog indexInDialog
     * @param pMessage       a message engine
     * @param pId            a message id
     * @param pContent       a content
     * @param pAuto          a boolean to specify of the message has been sent automatically
     * @param pIsRead        specify if this message has been read
     */
    private void addMessageToDialog(final int pIndexInDialog, final String pMessage, final long pId, final Content pContent, final boolean pAuto, final boolean pIsRead) {
        final com.m123.chat.android.library.bean.Message message = new com.m123.chat.android.library.bean.Message();
        // Ids of 0 or less are left unset, as for promotional messages.
        if (pId > 0) {
            message.setId(pId);
        }
        message.setIndexInDialog(pIndexInDialog);
        message.setIsRead(pIsRead);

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
        final boolean thereIsSubscription = thereIsPP || thereIsTM ? true : false;
        // Read messages, here only promotional ones, never get priority.
        if (thereIsSubscription && !pIsRead) {
            message.setPriority((short) 1);
        }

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
