package com.m123.chat.android.library.bean;

import java.util.ArrayList;

/**
 * This class allow to define the different configuration values.
 *
 */
public class Configuration {

	/** The IT refresh timers. */
    private ArrayList<Integer> ITRefreshTimers = new ArrayList<>();

    /** The IT refresh actions. */
    private ArrayList<Integer> ITRefreshActions = new ArrayList<>();

    /** The versionning. */
    private Versioning versionning = null;

    /** The check state after the time specified. */
    private int checkStateAfterConnectionTime = -1;

	/**
	 * Gets the IT refresh timers.
	 *
	 * @return the ITRefreshTimers
	 */
	public ArrayList<Integer> getITRefreshTimers() {
		// Returns the internal list itself, so changes made by the caller alter this
		// configuration. The default is an empty list, but the setter can replace it with null.
		return ITRefreshTimers;
	}

	/**
	 * Sets the IT refresh timers.
	 *
	 * @param refreshTimers the new iT refresh timers
	 */
	public void setITRefreshTimers(ArrayList<Integer> refreshTimers) {
		// Stores the given reference without copying, so the caller and this object share one list
		// afterwards.
		ITRefreshTimers = refreshTimers;
	}

	/**
	 * Gets the IT refresh actions.
	 *
	 * @return the iTRefreshActions
	 */
	public ArrayList<Integer> getITRefreshActions() {
		return ITRefreshActions;
	}

	/**
	 * Sets the IT refresh actions.
	 *
	 * @param refreshActions the new iT refresh actions
	 */
	public void setITRefreshActions(ArrayList<Integer> refreshActions) {
		ITRefreshActions = refreshActions;
	}

	/**
	 * Gets the versionning.
	 *
	 * @return the versionning
	 */
	public Versioning getVersionning() {
		return versionning;
	}

	/**
	 * Sets the versionning.
	 *
	 * @param versionning the new versionning
	 */
	public void setVersionning(Versioning versionning) {
		this.versionning = versionning;
	}

	/**
     * Get checkStateAfterConnectionTime.
     *
     * @return checkStateAfterConnectionTime
     */
    public int getCheckStateAfterConnectionTime() {
	    // Holds -1 until a value is set.
	    return checkStateAfterConnectionTime;
    }

    /**
     * Set checkStateAfterConnectionTime.
     * @param checkStateAfterConnectionTime the checkStateAfterConnectionTime value
     */
    public void setCheckStateAfterConnectionTime(int checkStateAfterConnectionTime) {
        this.checkStateAfterConnectionTime = checkStateAfterConnectionTime;
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The refresh lists are not included in this output, and the result always starts with a
		// comma. With no versionning and the default time, it reads ",allowConnectiontimeOut=-1".
		StringBuilder builder = new StringBuilder();
		if (versionning != null) {
			builder.append(",versionning=[");
			builder.append(versionning.toString());
			builder.append("]");
		}
        return builder.append(",allowConnectiontimeOut=")
                .append(checkStateAfterConnectionTime).toString();
	}

}
