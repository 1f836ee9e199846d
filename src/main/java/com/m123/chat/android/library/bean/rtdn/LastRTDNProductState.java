/*
 * Carries a product identifier and an integer state as one Parcelable value, so the pair can be
 * passed between Android components. The only way to rebuild it from a parcel is through CREATOR,
 * which calls the private Parcel constructor.
 */
package com.m123.chat.android.library.bean.rtdn;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Last state of product resulting from RTDN notification
 */
public class LastRTDNProductState  implements Parcelable {
    private String sku;
    private int state;

    public LastRTDNProductState(){}

    /**
     * Must read in the same order writeToParcel writes, sku then state, or the fields come back
     * wrong.
     */
    private LastRTDNProductState(Parcel in) {
        sku = in.readString();
        state = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(sku);
        out.writeInt(state);
    }

    public static final Creator<LastRTDNProductState> CREATOR = new Creator<LastRTDNProductState>() {
        @Override
        public LastRTDNProductState createFromParcel(Parcel in) {
            return new LastRTDNProductState(in);
        }
        @Override
        public LastRTDNProductState[] newArray(int size) {
            return new LastRTDNProductState[size];
        }
    };

    @Override
    public String toString() {
        // For sku "abc" and state 3 this gives "abc-3"; a null sku prints as "null-3".
        return sku + "-" + state;
    }


    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
