package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.utils.MobileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The Class Dialog.
 */
public class Dialog implements Parcelable, Comparable<Dialog>, Cloneable {

	/** The other user. */
	private User otherUser = null;

	/** The messages. */
	private List<Message> messages = new ArrayList<>();

	/**
	 * Instantiates a new dialog.
	 */
	public Dialog() {
		super();
	}

	/**
	 * Gets the other user.
	 * 
	 * @return the other user
	 */
	public User getOtherUser() {
		return otherUser;
	}

	/**
	 * Sets the other user.
	 * 
	 * @param otherUser the otherUser to set
	 */
	public void setOtherUser(User otherUser) {
		this.otherUser = otherUser;
	}

	/**
	 * Gets the messages.
	 * 
	 * @return the messages
	 */
	public List<Message> getMessages() {
		return messages;
	}

	/**
	 * Sets the messages.
	 * 
	 * @param messages the messages to set
	 */
	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

    /**
     * Counts messages that are unread, not of type 10, and have a non-empty sender id that differs
     * from the current user's id. A null current user gives 0.
     */
    public int getNumberOfUnreadMessage(User myCurrentUser) {
        int Count = 0;
        if (messages != null && messages.size() > 0) {
            for (Message oMessage : messages) {
                if (oMessage != null && oMessage.getType() != 10 && !TextUtils.isEmpty(oMessage.getSenderPersistentIdentification()) && myCurrentUser != null && !oMessage.getIsRead() && !oMessage.getSenderPersistentIdentification().equals(myCurrentUser.getPersistentId())) {
                    Count++;
                }
            }
        }
        return Count;
    }

    /**
     * determine if the user send or receive at least One Message.
     *
     * @param myCurrentUser the current application user (myself)
     * @return boolean true or false
     */
    public boolean isAtLeastOneMessageSent(User myCurrentUser) {
        boolean Result = false;
        if (messages != null && messages.size() > 0) {
            for (Message oMessage : messages) {
                // Stops at the first message of a type other than 10 whose sender id equals the
                // current user's non-empty id. An empty or null user id always gives false.
                if (myCurrentUser != null && !TextUtils.isEmpty(myCurrentUser.getPersistentId()) && oMessage != null && oMessage.getType() != 10 && !TextUtils.isEmpty(oMessage.getSenderPersistentIdentification()) && oMessage.getSenderPersistentIdentification().equals(myCurrentUser.getPersistentId())) {
                    Result = true;
                    break;
                }
            }
        }
        return Result;
    }

    /**
     * re-order messages by date.
     */
    public void orderbyMessageDate() {
        if (messages != null && messages.size() > 0) {
            try {
                // Sorts in place, oldest first. A pair with a null message or a null date compares
                // as equal. Any exception raised by the sort is swallowed, and the list keeps
                // whatever order it had reached.
                Collections.sort(messages, new Comparator<Message>() {
                    /*
                     * Sorts the message list by ascending date.
                     */
                    public int compare(Message message1, Message message2) {
                        int res = 0;
                        try {
                            if (message1 != null && message2 != null && message1.getDate() != null && message2.getDate() != null) {
                                res = message1.getDate().compareTo(message2.getDate());
                            }
                        } catch (IllegalArgumentException e) {
                            res = 0;
                        }
                        return res;
                    }
                });
            } catch (Exception e) {

            }

        }
    }

    /** Gets the last message received from the other user.
    * @return Message.
    */
    private Message getLastMessageReceived() {
        Message oLastMsg = null;
        if (messages != null && messages.size() > 0) {
            // Scans from the end, so it returns the newest match only when messages are ordered
            // oldest first.
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                if (m != null && m.getType() != 10 && otherUser != null && !TextUtils.isEmpty(m.getSenderPersistentIdentification()) && m.getSenderPersistentIdentification().equals(otherUser.getPersistentId())) {
                    oLastMsg = m;
                    break;
                }
            }
        }
        return oLastMsg;
    }

    /**
     * Update the read field to true when the last message recieved has been read.
     */
    public void setMessagesReadStatus() {
        // Walks from newest to oldest and marks as read every message older than the other user's
        // latest message that the other user did not send. Take [mine1, theirs1, mine2, theirs2,
        // mine3] from oldest to newest: mine3 stays untouched, while mine2 and mine1 are marked
        // read.
        boolean isOtherUser = false;
        boolean isCurrentUserMessage = false;
        if (messages != null && messages.size() > 0) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                if (m != null && m.getType() != 10) {
                    if(otherUser != null && !TextUtils.isEmpty(m.getSenderPersistentIdentification()) && m.getSenderPersistentIdentification().equals(otherUser.getPersistentId())){
                        isOtherUser = true;
                        isCurrentUserMessage = false;
                    } else if (isOtherUser) {
                        isCurrentUserMessage = true;
                    }
                    if (isCurrentUserMessage) {
                        m.setPropertyMessageStateRead(Boolean.TRUE);
                        m.setIsRead(Boolean.TRUE);
                    }
                }
            }
        }
    }

    /**
     * Checks if the last received message is a priority one.
     *
     * @return Boolean
     */
    public boolean isLastMessageIsPriority() {
        boolean bResult = false;
        if (messages != null && messages.size() > 0) {
            Message oLastMessage = getLastMessageReceived();
            if (oLastMessage != null) {
                // Any priority above 0 counts as priority.
                bResult = oLastMessage.getPriority() > 0;
            }
        }
        return bResult;
    }

    /**
     * get Drawable Ressource Id Last Message Type
     * @return i type message icon.
     */
    public int getDrawableIdLastMsgType() {
        int iddrawable = R.drawable.message_priority_none;
        if (messages != null && messages.size() > 0) {
            Message oLastMessage = getLastMessageReceived();
            if (oLastMessage != null) {
                // content type 2 is a voice message
                if (oLastMessage.getContents() != null && oLastMessage.getContents().size() > 0 && Integer.valueOf(2).equals(oLastMessage.getContents().get(0).getType())) {
                    iddrawable = R.drawable.message_voice;
                } else if (oLastMessage.getPriority() > 0) {
                    // Only the English language gets message_priority. Every other language gets
                    // the _fr drawable.
                    if (MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage())) {
                        iddrawable = R.drawable.message_priority;
                    } else {
                        iddrawable = R.drawable.message_priority_fr;
                    }
                }
            }
        }
        return iddrawable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Dialog another) {
        // The operands are swapped, so dialogs sort in descending order of their other user. A
        // null otherUser on either side throws NullPointerException.
        return another.getOtherUser().compareTo(otherUser);
    }

    /* (non-Javadoc)
      * @see java.lang.Object#equals(java.lang.Object)
      */
    @Override
    public boolean equals(Object o) {
        // Equality depends only on the other user, so messages are ignored. The argument's
        // otherUser must not be null.
        return o instanceof Dialog && ((Dialog) o).getOtherUser().equals(otherUser);
    }

    @Override
    public Object clone() {
        Object oClone = null;
        try {
            // This is a shallow copy, so the clone shares the same otherUser and messages list
            // with the original.
            oClone = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace(System.err);
        }
        return oClone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in Dialog(Parcel): the user first, then the
        // messages.
        out.writeParcelable(otherUser, flags);
        out.writeTypedList(messages);
    }

    public static final Parcelable.Creator<Dialog> CREATOR = new Parcelable.Creator<Dialog>() {
        public Dialog createFromParcel(Parcel in) {
            return new Dialog(in);
        }

        public Dialog[] newArray(int size) {
            return new Dialog[size];
        }
    };

    private Dialog(Parcel in) {
        otherUser = in.readParcelable(User.class.getClassLoader());
        // Fills the list already created by the field initializer. A null list written by
        // writeTypedList reads back as an empty list.
        in.readTypedList(messages, Message.CREATOR);
    }

}
