/*
 * Mutable holder for the server's latest version data: version code and name, whether updating is
 * forced, and where to update; toString flattens all four into one line.
 */
package com.m123.chat.android.library.bean;

/**
 * The latest version of the application known by the server.
 */
public class Versioning {

    /** The version code of the latest version. */
    private int lastVersionCode;

    /** The version name of the latest version. */
    private String lastVersionName;

    /** True when the versions below the latest one must be updated. */
    private boolean forceUpdate;

    /** Where to get the latest version. */
    private String updateUrl;

    public int getLastVersionCode() {
        return lastVersionCode;
    }

    public void setLastVersionCode(int lastVersionCode) {
        this.lastVersionCode = lastVersionCode;
    }

    public String getLastVersionName() {
        return lastVersionName;
    }

    public void setLastVersionName(String lastVersionName) {
        this.lastVersionName = lastVersionName;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    @Override
    public String toString() {
        // Concatenates the four fields without spaces, so a null name or URL appears as the text
        // null; for example code 12, name "1.2", no forced update and no URL give
        // lastVersionCode=12,lastVersionName=1.2,forceUpdate=false,updateUrl=null.
        return "lastVersionCode=" + lastVersionCode + ",lastVersionName=" + lastVersionName
                + ",forceUpdate=" + forceUpdate + ",updateUrl=" + updateUrl;
    }
}
