/*
 * Wraps a single String so it can be passed as a Parcelable: writeToParcel writes the value and
 * the Parcel constructor, reached through CREATOR, reads it back.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableString implements Parcelable {
    ParcelableString(Parcel in) {
        value = new String(in.readString());
    }

    ParcelableString() { value = new String(); }

    /**
     * Each constructor stores a fresh copy of its string, so the wrapper does not share the
     * caller's String instance.
     */
    public ParcelableString(String value)  { this.value = new String(value);}

    private String value;

    public static final Creator<ParcelableString> CREATOR = new Creator<ParcelableString>() {
        @Override
        public ParcelableString createFromParcel(Parcel in) {
            return new ParcelableString(in);
        }

        @Override
        public ParcelableString[] newArray(int size) {
            return new ParcelableString[size];
        }
    };

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }
}
