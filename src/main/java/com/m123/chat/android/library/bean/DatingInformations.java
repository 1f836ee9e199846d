/*
 * Mutable holder of the two dating preferences; User carries one and writes its sex and type into
 * a Parcel by hand, after a presence flag.
 */
package com.m123.chat.android.library.bean;

/**
 * What a user looks for: the sex of the partner and the type of dating.
 */
public class DatingInformations {

    /** The sex looked for (-1 both, 0 man, 1 woman). */
    private int sex;

    /** The dating type. */
    private int type;

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
