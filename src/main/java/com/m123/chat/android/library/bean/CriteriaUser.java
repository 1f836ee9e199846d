/*
 * Bundles the parameters of one live users search into an immutable object; every field is final
 * and only readable through getters, so changing any criterion needs a new instance.
 */
package com.m123.chat.android.library.bean;

/**
 * The criteria of a live users search.
 */
public class CriteriaUser {

    /** The sex searched (-1 both, 0 man, 1 woman). */
    private final int sex;

    /** The age range. */
    private final int ageMin;
    private final int ageMax;

    /** The ISO alpha-3 code of the country searched, null for all. */
    private final String country;

    /** Only users with a profile picture. */
    private final boolean withPicture;

    /** The maximum number of users listed. */
    private final int max;

    /**
     * Stores the values as given with no checks, so for example an ageMin above ageMax or a
     * negative max is kept unchanged.
     */
    public CriteriaUser(int sex, int ageMin, int ageMax, String country, boolean withPicture, int max) {
        this.sex = sex;
        this.ageMin = ageMin;
        this.ageMax = ageMax;
        this.country = country;
        this.withPicture = withPicture;
        this.max = max;
    }

    public int getSex() {
        return sex;
    }

    public int getAgeMin() {
        return ageMin;
    }

    public int getAgeMax() {
        return ageMax;
    }

    public String getCountry() {
        return country;
    }

    public boolean isWithPicture() {
        return withPicture;
    }

    public int getMax() {
        return max;
    }
}
