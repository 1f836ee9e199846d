package com.m123.chat.android.library.application;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.mngads.MNGAdsFactory;
import com.ogury.sdk.Ogury;
import com.ogury.sdk.OguryConfiguration;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Application subclass that exposes itself through a static instance. getInstance() returns null
 * until onCreate() has run. The flags and counters below live in memory only and reset whenever
 * the process restarts.
 */
public class ChatApplication extends Application {

    private static ChatApplication instance;
    private Manager manager;

    /** To know if there is an ad displayed to the user. */
    private boolean thumbnailAdDisplayInProgress = false;

    /** the counter action. */
    private int counterAction=0;

    /** the counter tchat IT. */
    private int counterIT=0;

    /** the couter of the message sent by the user. */
    private int counterMsgSent=0;

    //set by activityResumed and activityPaused
    private static boolean activityVisible;

    //set by activityCreated and activityDestroyed
    private static boolean activityRunning;

    public static ChatApplication getInstance() {
        return instance;
    }

    /**
     * Throws NullPointerException if called before onCreate() has set the instance.
     */
    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // RxJava 2 passes errors it cannot deliver, such as those raised after a subscriber is
        // disposed, to this handler. With no handler set they would reach the thread's uncaught
        // exception handler and end the process. Here they are only logged.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                Log.e("RxJavaPlugins", "Error swallowed: " + e);
            }
        });

        // getInstance() already returns this because the instance was assigned above. Moving that
        // assignment below this call would make it throw.
        Ogury.start(new OguryConfiguration.Builder(
                this,
                getInstance().getApplicationContext().getString(R.string.OGURY_ASSET_KEY)
        ).build());

        //Initialize Blue Stack Sdk
        if (!TextUtils.isEmpty(getResources().getString(R.string.BLUESTACK_APP_ID))) {
            // The SDK is only initialized when the configured app id resource is non-empty.
            MNGAdsFactory.initialize(this, getResources().getString(R.string.BLUESTACK_APP_ID));
        }
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static boolean isActivityRunning() {
        return activityRunning;
    }

    /**
     * track activity resumed.
     */
    public static void activityResumed() {
        // This is a single flag, not a count of visible activities, so the last resume or pause
        // call decides its value.
        activityVisible = true;
        AnalyticsUtils.trackLifecycleEvent(FirebaseAnalytics.getInstance(getContext()), true);
    }

    /**
     * track activity paused.
     */
    public static void activityPaused() {
        activityVisible = false;
        AnalyticsUtils.trackLifecycleEvent(FirebaseAnalytics.getInstance(getContext()), false);
    }

    /**
     * track activity created.
     */
    public static void activityCreated() {
        // This is also a single flag. One activityDestroyed() call sets it false even if another
        // activity called activityCreated() later and is still alive.
        activityRunning = true;
    }

    /**
     * track activity destroyed.
     */
    public static void activityDestroyed() {
        activityRunning = false;
    }

    /**
     * Gets the manager.
     * 
     * @return the manager
     */
    public Manager getManager() {
        // Built on first call with the configuration id resource and reused afterwards. There is
        // no synchronization, so this relies on calls not racing.
        if (manager == null) {
            manager = new Manager(getInstance().getString(R.string.HTTP_CONFIGURATION_ID));
        }
        return manager;
    }

    /**
     * Checks if is thumbnail ad display in progress.
     * 
     * @return true, if is thumbnail ad display in progress
     */
    public boolean isThumbnailAdDisplayInProgress() {
        return thumbnailAdDisplayInProgress;
    }

    /**
     * Sets the thumbnail ad display in progress.
     * 
     * @param thumbnailAdDisplayInProgress the new thumbnail ad display in
     *            progress
     */
    public void setThumbnailAdDisplayInProgress(boolean thumbnailAdDisplayInProgress) {
        this.thumbnailAdDisplayInProgress = thumbnailAdDisplayInProgress;
    }

    /**
     * Gets the counter action.
     * 
     * @return the counter action
     */
    public int getCounterAction() {
        return counterAction;
    }

    /**
     * Sets the counter action.
     * 
     * @param counterAction the counterAction
     */
    public void setCounterAction(int counterAction) {
        this.counterAction = counterAction;
    }

    /**
     * increase the counter action.
     */
    public void incrCounterAction() {
        // Integer increment with no upper bound. The counter returns to 0 only through
        // setCounterAction or a process restart.
        this.counterAction++;
    }

    /**
     * Increase the counter IT.
     */
    public void incrCounterIT() {
        this.counterIT++;
    }

    /**
     * get the counter IT.
     *
     * @return the counter IT
     */
    public int getCounterIT() {
        return counterIT;
    }

    /**
     * Sets the counter IT.
     *
     * @param counterIT the counterIT
     */
    public void setCounterIT(int counterIT) {
        this.counterIT = counterIT;
    }

    /**
     * Increase the counter message sent.
     */
    public void incrCounterMsgSent() {
        this.counterMsgSent++;
    }

    /**
     * get the counter message sent.
     *
     * @return the counter message sent
     */
    public int getCounterMsgSent() {
        return counterMsgSent;
    }

    /**
     * Sets the counter messahe sent.
     *
     * @param counterMsgSent the counter message sent
     */
    public void setCounterMsgSent(int counterMsgSent) {
        this.counterMsgSent = counterMsgSent;
    }

}
