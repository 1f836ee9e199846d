/*
 * Pairs a country code with its display label and makes it parcelable; the private constructor
 * reads the two strings back in the order writeToParcel writes them, code first then label.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country: ISO 3166 alpha-3 code and label in the user's language.
 */
public class Country implements Parcelable {

    private String isoApha3Code;
    private String label;

    public Country() {
    }

    /**
     * Swapping these two reads would silently exchange code and label, since both are plain
     * strings.
     */
    private Country(Parcel in) {
        isoApha3Code = in.readString();
        label = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(isoApha3Code);
        out.writeString(label);
    }

    /**
     * Used by Android to recreate countries and arrays of countries from a Parcel.
     */
    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIsoApha3Code() {
        return isoApha3Code;
    }

    public void setIsoApha3Code(String isoApha3Code) {
        this.isoApha3Code = isoApha3Code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
