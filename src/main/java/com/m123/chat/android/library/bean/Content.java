/*
 * Carries one content's ids, type and URL, and can be sent through an Android Parcel;
 * writeToParcel and the private Parcel constructor must keep the same field order, and identity
 * rests only on the server id.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture or sound content of a user, an album or a message.
 */
public class Content implements Parcelable {

    /** The id; on promotional messages it holds a drawable resource id as text. */
    private String id;

    /** The id of the content on the server. */
    private Long databaseId;

    /** The type: 0 picture, 2 sound. */
    private Integer type;

    /** The URL the server serves the content at. */
    private String externalUrl;

    public Content() {
    }

    private Content(Parcel in) {
        id = in.readString();
        // readValue is used for the boxed Long and Integer so that null survives the round trip,
        // matching the writeValue calls in writeToParcel.
        databaseId = (Long) in.readValue(Long.class.getClassLoader());
        type = (Integer) in.readValue(Integer.class.getClassLoader());
        externalUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeValue(databaseId);
        out.writeValue(type);
        out.writeString(externalUrl);
    }

    /**
     * Android rebuilds contents through this CREATOR, for instance when User reads its picture
     * with readParcelable or Message reads its list with readTypedList.
     */
    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Long databaseId) {
        this.databaseId = databaseId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    /**
     * Contents are equal when they have the same server id.
     */
    @Override
    public boolean equals(Object o) {
        // A content without a server id equals no content, not even itself, so List.remove and
        // User.removeContentAlbum only ever find contents that have a databaseId.
        return o instanceof Content && databaseId != null && databaseId.equals(((Content) o).databaseId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: all contents without a server id share hash 0.
        return databaseId != null ? databaseId.hashCode() : 0;
    }
}
