/*
 * Holds the count of new messages in LiveData starting at 0, so the screens sharing this view
 * model read one value; getMessageCountValue turns a null value into 0.
 */
package com.m123.chat.android.library.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Shares the number of new messages across the screens of the activity
 */
public class MessageViewModel extends ViewModel {

    private final MutableLiveData<Integer> messageCount = new MutableLiveData<>(0);

    /**
     * @return the number of new messages, 0 until it is set
     */
    public int getMessageCountValue() {
        Integer value = messageCount.getValue();
        return (value != null) ? value : 0;
    }

    /**
     * Set the number of new messages; must be called on the main thread
     */
    public void setMessageCount(int count) {
        // LiveData's setValue throws when it is called off the main thread.
        messageCount.setValue(count);
    }
}
