package com.m123.chat.android.library.listener;

import android.view.View;

/**
 * Listener of the clicks on the items of a list
 */
public interface CustomItemClickListener {

    /**
     * Click on an item
     */
    void onClick(View itemView, int position);

    /**
     * Click on the delete button of an item
     */
    void onDeleteItemClick(View itemView, int position);

    /**
     * Long click on an item
     * @return true when the long click is consumed
     */
    boolean onItemLongClick(View itemView, int position);
}
