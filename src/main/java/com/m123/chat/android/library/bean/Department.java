/*
 * Plain mutable pair of a department id and its label, both strings, with no validation or Parcel
 * support.
 */
package com.m123.chat.android.library.bean;

/**
 * A department (region) of a country.
 */
public class Department {

    private String id;
    private String label;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
