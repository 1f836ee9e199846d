/*
 * Models a chat user and its albums, orders users by nickname and identifies them by persistent
 * id. The Parcel constructor must read exactly what writeToParcel writes, in the same order;
 * albums and the two selection flags are not written, so a user rebuilt from a Parcel has an empty
 * album list and both flags false. The album helpers remove a content from every album before
 * adding it to the album of the target status.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A chat user: a profile (VIP) or a live user.
 */
public class User implements Parcelable, Comparable<User> {

    /** The id that identifies the user on the chat, profile or not. */
    private String persistentId;

    /** The profile id; null for a live user without profile. */
    private Integer profileId;

    /** The id of the user's current live session. */
    private String volatileId;

    private String nickname;
    private String mail;

    /** 0 man, 1 woman. */
    private Integer sex;
    private int age;
    private Date birthDate;
    /**
     * Travels through a Parcel as 1 or 0 and is the status UsersStatusThread compares and updates.
     */
    private boolean connected;

    /** The description. */
    private String comment;
    private int serviceType;
    private int height;
    private int weight;

    /** ISO alpha-3 code of the country. */
    private String country;
    private String countryLabel;
    private String department;
    private String departmentLabel;

    /** GPS coordinates as decimal degrees. */
    private String latitude;
    /**
     * Kept as text like latitude; isGpsCoordinate reports whether both parse as doubles.
     */
    private String longitude;

    /** Distance in km from the current user. */
    private String distanceFromCurrentUser;

    /** The media the user comes from (105: VIP bot). */
    private Integer media;
    private String tchatchePassPseudo;

    /**
     * Initialized non-null because the Parcel constructor reads the string list into this
     * instance.
     */
    private ArrayList<String> interests = new ArrayList<>();
    /**
     * Parcelled as 1 or 0 and set on its own; nothing shown derives it from albums.
     */
    private boolean withImagesInAlbums;
    private boolean showPrivateAlbum;

    /** The profile picture. */
    private Content content;
    /**
     * Starts empty and is never written to a Parcel; moveContentAlbum and removeContentAlbum
     * iterate it without a null check, so it must not be null when they are called.
     */
    private List<Album> albums = new ArrayList<>();
    private DatingInformations datingInformations;

    /** Selection states of the lists. */
    private boolean selectedForDeletionBySwipe;
    private boolean selectedForDeletionByLongClick;

    public User() {
    }

    /**
     * Mirrors writeToParcel field for field; nullable boxed values use readValue, and booleans
     * come back from ints where 1 means true.
     */
    private User(Parcel in) {
        persistentId = in.readString();
        profileId = (Integer) in.readValue(Integer.class.getClassLoader());
        volatileId = in.readString();
        nickname = in.readString();
        mail = in.readString();
        sex = (Integer) in.readValue(Integer.class.getClassLoader());
        age = in.readInt();
        long time = in.readLong();
        // -1 stands for a null birth date, the marker writeToParcel uses.
        birthDate = time != -1 ? new Date(time) : null;
        connected = in.readInt() == 1;
        comment = in.readString();
        serviceType = in.readInt();
        height = in.readInt();
        weight = in.readInt();
        country = in.readString();
        countryLabel = in.readString();
        department = in.readString();
        departmentLabel = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        distanceFromCurrentUser = in.readString();
        media = (Integer) in.readValue(Integer.class.getClassLoader());
        tchatchePassPseudo = in.readString();
        in.readStringList(interests);
        withImagesInAlbums = in.readInt() == 1;
        showPrivateAlbum = in.readInt() == 1;
        // Uses Content's class loader so Android can locate Content.CREATOR; a null written by
        // writeParcelable comes back as null.
        content = in.readParcelable(Content.class.getClassLoader());
        // Presence flag: 1 means sex and type follow; on 0 nothing more is read and
        // datingInformations stays null.
        if (in.readInt() == 1) {
            datingInformations = new DatingInformations();
            datingInformations.setSex(in.readInt());
            datingInformations.setType(in.readInt());
        }
    }

    /**
     * Writes the user without its albums.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(persistentId);
        // writeValue keeps a null boxed value apart from 0, here and for sex and media.
        out.writeValue(profileId);
        out.writeString(volatileId);
        out.writeString(nickname);
        out.writeString(mail);
        out.writeValue(sex);
        out.writeInt(age);
        // writeLong cannot carry null, so a missing birth date is encoded as -1.
        out.writeLong(birthDate != null ? birthDate.getTime() : -1);
        out.writeInt(connected ? 1 : 0);
        out.writeString(comment);
        out.writeInt(serviceType);
        out.writeInt(height);
        out.writeInt(weight);
        out.writeString(country);
        out.writeString(countryLabel);
        out.writeString(department);
        out.writeString(departmentLabel);
        out.writeString(latitude);
        out.writeString(longitude);
        out.writeString(distanceFromCurrentUser);
        out.writeValue(media);
        out.writeString(tchatchePassPseudo);
        out.writeStringList(interests);
        out.writeInt(withImagesInAlbums ? 1 : 0);
        out.writeInt(showPrivateAlbum ? 1 : 0);
        out.writeParcelable(content, flags);
        // Writes 1 then sex and type when dating information exists, otherwise only 0, matching
        // the branch in the constructor.
        out.writeInt(datingInformations != null ? 1 : 0);
        if (datingInformations != null) {
            out.writeInt(datingInformations.getSex());
            out.writeInt(datingInformations.getType());
        }
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Users are ordered by nickname, ignoring case.
     */
    @Override
    public int compareTo(User another) {
        // A null nickname compares as the empty string, so users without a nickname sort before
        // all others; for example "alice" against "Bob" gives a negative result because case is
        // ignored.
        String a = nickname != null ? nickname : "";
        String b = another.nickname != null ? another.nickname : "";
        return a.compareToIgnoreCase(b);
    }

    /**
     * Users are equal when they have the same persistent id.
     */
    @Override
    public boolean equals(Object o) {
        // Only the persistent id counts; a user without one equals no user, not even itself.
        return o instanceof User && persistentId != null && persistentId.equals(((User) o).persistentId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: users without a persistent id all hash to 0.
        return persistentId != null ? persistentId.hashCode() : 0;
    }

    /**
     * @return true for a user with a profile
     */
    public boolean isVip() {
        // A profile id of 0 or below, like a null one, does not count as a profile, so the result
        // is false.
        return profileId != null && profileId > 0;
    }

    /**
     * @return true when both coordinates are numbers
     */
    public boolean isGpsCoordinate() {
        // Double.parseDouble throws NullPointerException for null text and NumberFormatException
        // for text such as "" or "48,85", both caught as false; "48.85" and "2.35" give true.
        try {
            Double.parseDouble(latitude);
            Double.parseDouble(longitude);
            return true;
        } catch (NullPointerException | NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return the contents of all the albums
     */
    public List<Content> getContentsAlbums() {
        // Always returns a new list, empty when albums is null, so callers can change it without
        // touching the albums; the Content objects themselves are shared.
        List<Content> contents = new ArrayList<>();
        if (albums != null) {
            for (Album album : albums) {
                // Contents are concatenated in album order; a content present in two albums
                // appears twice.
                contents.addAll(album.getContents());
            }
        }
        return contents;
    }

    /**
     * Moves a content to the album of the given status, creating that album if needed.
     */
    public void moveContentAlbum(Content content, int albumStatusId) {
        // Removing first takes the content out of its old album; this relies on Content.equals, so
        // a content without databaseId is not removed anywhere.
        removeContentAlbum(content);
        for (Album album : albums) {
            // Only the first album with the status receives the content; for example, moving to
            // status 2 when albums holds a status-1 and a status-2 album appends it to the
            // status-2 album.
            if (album.getStatusId() == albumStatusId) {
                album.getContents().add(content);
                return;
            }
        }
        // No album has the status, so one is created with the content as its only entry and
        // appended at the end of the list.
        Album album = new Album(albumStatusId);
        album.getContents().add(content);
        albums.add(album);
    }

    /**
     * Removes a content from the albums.
     */
    public void removeContentAlbum(Content content) {
        for (Album album : albums) {
            // List.remove drops only the first equal entry in each album.
            album.getContents().remove(content);
        }
    }

    public String getPersistentId() {
        return persistentId;
    }

    public void setPersistentId(String persistentId) {
        this.persistentId = persistentId;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }

    public String getVolatileId() {
        return volatileId;
    }

    public void setVolatileId(String volatileId) {
        this.volatileId = volatileId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryLabel() {
        return countryLabel;
    }

    public void setCountryLabel(String countryLabel) {
        this.countryLabel = countryLabel;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDepartmentLabel(String departmentLabel) {
        this.departmentLabel = departmentLabel;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDistanceFromCurrentUser() {
        return distanceFromCurrentUser;
    }

    public void setDistanceFromCurrentUser(String distanceFromCurrentUser) {
        this.distanceFromCurrentUser = distanceFromCurrentUser;
    }

    public Integer getMedia() {
        return media;
    }

    public void setMedia(Integer media) {
        this.media = media;
    }

    public String getTchatchePassPseudo() {
        return tchatchePassPseudo;
    }

    public void setTchatchePassPseudo(String tchatchePassPseudo) {
        this.tchatchePassPseudo = tchatchePassPseudo;
    }

    public ArrayList<String> getInterests() {
        return interests;
    }

    public void setInterests(ArrayList<String> interests) {
        this.interests = interests;
    }

    public boolean getWithImagesInAlbums() {
        return withImagesInAlbums;
    }

    public void setWithImagesInAlbums(boolean withImagesInAlbums) {
        this.withImagesInAlbums = withImagesInAlbums;
    }

    public boolean getShowPrivateAlbum() {
        return showPrivateAlbum;
    }

    public void setShowPrivateAlbum(boolean showPrivateAlbum) {
        this.showPrivateAlbum = showPrivateAlbum;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    /**
     * Returns the live list that moveContentAlbum and removeContentAlbum modify.
     */
    public List<Album> getAlbums() {
        return albums;
    }

    /**
     * Replacing the list also replaces what the album helpers and getContentsAlbums work on; a
     * null list is tolerated only by getContentsAlbums.
     */
    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }

    public DatingInformations getDatingInformations() {
        return datingInformations;
    }

    public void setDatingInformations(DatingInformations datingInformations) {
        this.datingInformations = datingInformations;
    }

    public boolean isSelectedForDeletionBySwipe() {
        return selectedForDeletionBySwipe;
    }

    public void setSelectedForDeletionBySwipe(boolean selectedForDeletionBySwipe) {
        this.selectedForDeletionBySwipe = selectedForDeletionBySwipe;
    }

    public boolean isSelectedForDeletionByLongClick() {
        return selectedForDeletionByLongClick;
    }

    public void setSelectedForDeletionByLongClick(boolean selectedForDeletionByLongClick) {
        this.selectedForDeletionByLongClick = selectedForDeletionByLongClick;
    }
}
