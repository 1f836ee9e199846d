/*
 * After start, the run loop alternates a timed wait with a refresh that copies the connected flag
 * from manager.getUserToLive onto each dialog's other user. shutdown and an interrupt both end the
 * loop; shutdown also wakes the wait early, and running is checked again after each wait and
 * during the refresh so no broadcast follows a stop.
 */
package com.m123.chat.android.library.business.thread;

import android.content.Intent;
import android.text.TextUtils;

import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ConnectivityUtils;

import java.util.ArrayList;

/**
 * Daemon thread that refreshes, every period, the online status of the other users of the
 * dialogs. When a status changed, it sends a NewMessageEvent broadcast so the list is redrawn.
 */
public class UsersStatusThread extends Thread {

    /** The period between two refreshes, in seconds. */
    private static final int PERIOD = 20;

    /**
     * volatile so the loop and refresh see a shutdown from another thread even though they read it
     * outside the monitor.
     */
    private volatile boolean running = true;

    public UsersStatusThread() {
        super();
        setName("users-status");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (running) {
            // Waits before the first refresh, so the first check happens one period after start.
            sleep(PERIOD);
            if (running && ConnectivityUtils.isConnectedAndAvailable()) {
                refresh();
            }
        }
    }

    /**
     * Refresh the status of the other users of the dialogs
     */
    private void refresh() {
        Manager manager = ChatApplication.getInstance().getManager();
        if (manager == null || manager.getDialogs() == null) {
            return;
        }
        boolean changed = false;
        // Iterates a copy of the dialog values, so the loop body works on the dialogs present when
        // the pass began.
        for (Dialog dialog : new ArrayList<>(manager.getDialogs().values())) {
            User otherUser = dialog.getOtherUser();
            if (!running || otherUser == null || TextUtils.isEmpty(otherUser.getPersistentId())) {
                continue;
            }
            User user = manager.getUserToLive(otherUser.getPersistentId());
            if (user != null && user.getConnected() != otherUser.getConnected()) {
                otherUser.setConnected(user.getConnected());
                changed = true;
            }
        }
        // At most one broadcast per pass, however many statuses changed.
        if (changed && running) {
            ChatApplication.getContext().sendBroadcast(new Intent("com.m123.chat.android.library.NewMessageEvent"));
        }
    }

    /**
     * Sleep
     *
     * @param timerInSecond delay
     */
    private synchronized void sleep(int timerInSecond) {
        try {
            // wait needs the monitor, hence synchronized; 1000L makes the millisecond product a
            // long, so 20 gives 20000.
            wait(timerInSecond * 1000L);
        } catch (InterruptedException e) {
            // An interrupt ends the loop instead of being ignored.
            running = false;
        }
    }

    /**
     * Shutdown
     */
    public synchronized void shutdown() {
        running = false;
        notifyAll();
    }
}
