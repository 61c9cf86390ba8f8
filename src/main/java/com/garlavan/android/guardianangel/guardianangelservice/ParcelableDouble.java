/*
 * Wraps one double so it can travel in a Parcel. writeToParcel writes the value and CREATOR
 * rebuilds it through the Parcel constructor, which reads it back.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a single double through a parcel.
 */
public class ParcelableDouble implements Parcelable {
    /**
     * Reads exactly the one double that writeToParcel wrote. Any field added later must be written
     * and read in the same order.
     */
    ParcelableDouble(Parcel in) {
        value = in.readDouble();
    }

    public ParcelableDouble(double value) {
        this.value = value;
    }

    private final double value;

    public static final Creator<ParcelableDouble> CREATOR = new Creator<ParcelableDouble>() {
        @Override
        public ParcelableDouble createFromParcel(Parcel in) {
            return new ParcelableDouble(in);
        }

        @Override
        public ParcelableDouble[] newArray(int size) {
            return new ParcelableDouble[size];
        }
    };

    public double getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(value);
    }
}
