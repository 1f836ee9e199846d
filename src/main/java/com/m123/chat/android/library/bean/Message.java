/*
 * Models one dialog message and flattens it into an Android Parcel; writeToParcel and the private
 * Parcel constructor walk the fields in the same order, and nullable values are encoded with
 * writeValue or a -1 marker so they come back as null. Equality and hashing depend only on the
 * server id, so local messages without one never match each other.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A message of a dialog.
 */
public class Message implements Parcelable {

    /** The id on the server; null on local promotional messages. */
    private Long id;

    /** The type: 10 for a system message. */
    private int type;

    private String senderPersistentIdentification;
    private String recipientPersistentIdentification;
    private String text;
    private Date date;

    /** Read by the current user. */
    private Boolean isRead = Boolean.FALSE;

    /** Read by the recipient. */
    private Boolean propertyMessageStateRead;

    /** Sent automatically. */
    private Boolean propertyMessageSendAuto;

    /** Above 0 for a priority message. */
    private short priority;

    /** The contents, an ArrayList at run time. */
    private List<Content> contents = new ArrayList<>();

    /** The position in the dialog. */
    private int indexInDialog;

    public Message() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any field added to one method
     * must be added at the same position in the other.
     */
    private Message(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        type = in.readInt();
        senderPersistentIdentification = in.readString();
        recipientPersistentIdentification = in.readString();
        text = in.readString();
        long time = in.readLong();
        // -1 is the marker writeToParcel uses for a null date, so it is turned back into null
        // instead of a Date.
        date = time != -1 ? new Date(time) : null;
        isRead = (Boolean) in.readValue(Boolean.class.getClassLoader());
        propertyMessageStateRead = (Boolean) in.readValue(Boolean.class.getClassLoader());
        propertyMessageSendAuto = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // priority is written as an int and narrowed back to short here; an int holds any short,
        // so the value comes back unchanged.
        priority = (short) in.readInt();
        // Fills the ArrayList created by the field initializer, using Content.CREATOR to rebuild
        // each entry written by writeTypedList.
        in.readTypedList(contents, Content.CREATOR);
        indexInDialog = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(id);
        out.writeInt(type);
        out.writeString(senderPersistentIdentification);
        out.writeString(recipientPersistentIdentification);
        out.writeString(text);
        // Encodes a null date as -1 because writeLong cannot carry null; the constructor reverses
        // this.
        out.writeLong(date != null ? date.getTime() : -1);
        out.writeValue(isRead);
        out.writeValue(propertyMessageStateRead);
        out.writeValue(propertyMessageSendAuto);
        out.writeInt(priority);
        // Writes each content through Content.writeToParcel; readTypedList in the constructor must
        // read them back at the same position.
        out.writeTypedList(contents);
        out.writeInt(indexInDialog);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSenderPersistentIdentification() {
        return senderPersistentIdentification;
    }

    public void setSenderPersistentIdentification(String senderPersistentIdentification) {
        this.senderPersistentIdentification = senderPersistentIdentification;
    }

    public void setRecipientPersistentIdentification(String recipientPersistentIdentification) {
        this.recipientPersistentIdentification = recipientPersistentIdentification;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return whether the current user has read the message, never null
     */
    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        // Maps null to FALSE so getIsRead can promise a non-null value; the Parcel path keeps this
        // because only non-null values are ever written.
        this.isRead = isRead != null ? isRead : Boolean.FALSE;
    }

    public Boolean getPropertyMessageStateRead() {
        return propertyMessageStateRead;
    }

    public void setPropertyMessageStateRead(Boolean propertyMessageStateRead) {
        this.propertyMessageStateRead = propertyMessageStateRead;
    }

    public Boolean getPropertyMessageSendAuto() {
        return propertyMessageSendAuto;
    }

    public void setPropertyMessageSendAuto(Boolean propertyMessageSendAuto) {
        this.propertyMessageSendAuto = propertyMessageSendAuto;
    }

    public short getPriority() {
        return priority;
    }

    public void setPriority(short priority) {
        this.priority = priority;
    }

    public List<Content> getContents() {
        return contents;
    }

    public void setContents(List<Content> contents) {
        this.contents = contents;
    }

    public int getIndexInDialog() {
        return indexInDialog;
    }

    public void setIndexInDialog(int indexInDialog) {
        this.indexInDialog = indexInDialog;
    }

    /**
     * Messages are equal when they have the same server id.
     */
    @Override
    public boolean equals(Object o) {
        // Two messages without a server id are never equal, and such a message is not even equal
        // to itself, so lookups by equals cannot find it.
        return o instanceof Message && id != null && id.equals(((Message) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: messages without a server id all hash to 0.
        return id != null ? id.hashCode() : 0;
    }
}
