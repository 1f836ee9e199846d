/*
 * Holds one album's status id and a mutable list of contents; getContents returns the live list,
 * so User.moveContentAlbum and removeContentAlbum add and remove contents through it directly.
 */
package com.m123.chat.android.library.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An album of a user: its status (1 public, 2 private) and its contents.
 */
public class Album {

    /** The album status id. */
    private int statusId;

    /** The contents. */
    private List<Content> contents = new ArrayList<>();

    /**
     * Leaves statusId at 0, which matches neither documented status.
     */
    public Album() {
    }

    public Album(int statusId) {
        this.statusId = statusId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public List<Content> getContents() {
        return contents;
    }

    public void setContents(List<Content> contents) {
        this.contents = contents;
    }
}
