/*
 * Holds one route point (a LatLng position, an integer index and a text label) and writes it to a
 * Parcel as latitude, longitude, index and label in that order. ParcelableRoutePoints rebuilds
 * each point with RoutePoint(Parcel), so that constructor must read the same four values in the
 * same order.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class RoutePoint implements Parcelable {
    private LatLng position;
    private Integer index;
    private String label;

    RoutePoint() {
        position = new LatLng(0.0, 0.0);
        index = new Integer(-1);
        label = new String();
    }

    public RoutePoint(Parcel in) {
        // Java evaluates the two readDouble calls left to right, so latitude is read before
        // longitude, as they were written.
        position = new LatLng(in.readDouble(), in.readDouble());
        index = new Integer(in.readInt());
        label = new String(in.readString());
    }

    public RoutePoint(LatLng position, Integer index, String label) {
        this.position = position;
        // A missing index becomes -1 and a missing label an empty string, the same defaults as the
        // no-argument constructor.
        if (index == null) {
            this.index = -1;
        } else {
            this.index = index;
        }
        if (label == null) {
            this.label = new String();
        } else {
            this.label = new String(label);
        }
    }

    public RoutePoint(RoutePoint routePoint) {
        this(routePoint.position, routePoint.index, routePoint.label);
    }

    public Integer getIndex() {
        return index;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RoutePoint> CREATOR = new Creator<RoutePoint>() {
        @Override
        public RoutePoint createFromParcel(Parcel in) {
            return new RoutePoint(in);
        }

        @Override
        public RoutePoint[] newArray(int size) {
            return new RoutePoint[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(position.latitude);
        dest.writeDouble(position.longitude);
        dest.writeInt(index);
        dest.writeString(label);
    }
}
