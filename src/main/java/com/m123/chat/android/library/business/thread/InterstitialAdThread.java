/*
 * Daemon thread that waits timer seconds, posts message 999014 to the given handler once, then
 * sets pause so later ticks send nothing until setPause(false) re-arms it. Waiting uses wait() on
 * the thread's own monitor, which the synchronized run method holds between waits.
 */
package com.m123.chat.android.library.business.thread;

import android.os.Handler;
import android.os.Message;

public class InterstitialAdThread extends Thread {

    private volatile boolean running = true;
    private volatile boolean pause = false;

    private Handler handler = null;
    private int timer = 0;

    private InterstitialAdThread() {
        super();
        setName("interstitial-ad");
        setDaemon(true);
    }

    public InterstitialAdThread(Handler handler, int timer) {
        this();
        this.handler = handler;
        this.timer = timer;
    }

    @Override
    public synchronized void start() {
        super.start();
        running = true;
        pause = false;
    }

    @Override
    public synchronized void run() {
        while (running) {
            // wait releases this object's monitor during the delay. A timer of 30 waits 30000 ms,
            // and a timer of 0 falls back to one second.
            sleep(timer);
            refresh();
        }
    }

    /**
     * Refresh
     */
    private void refresh() {
        if (running && !pause) {
            pause = true;
            Message msg = new Message();
            msg.what = 999014;
            handler.sendMessage(msg);
        }
    }

    /**
     * Sleep
     *
     * @param timerInSecond delay
     */
    private void sleep(int timerInSecond) {
        try {
            if (timerInSecond == 0) {
                wait(1000);
            } else {
                wait(timerInSecond * 1000);
            }
        } catch (InterruptedException e) {
            // An interrupt stops the loop once sleep returns, and no further message is sent.
            shutdown();
        }
    }

    /**
     * Shutdown
     */
    public void shutdown() {
        running = false;
        pause = true;
    }

    public boolean isPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    public int getTimer() {
        return timer;
    }

}
