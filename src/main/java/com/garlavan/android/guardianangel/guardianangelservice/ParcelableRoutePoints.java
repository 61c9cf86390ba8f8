/*
 * Carries a list of RoutePoint objects through an Android Parcel as a count followed by each
 * point's fields. writeToParcel keeps only points that have a position, and the Parcel constructor
 * rebuilds as many points as the written count, each through RoutePoint(Parcel).
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelableRoutePoints implements Parcelable {
    /**
     * A count of zero yields an empty list rather than null.
     */
    ParcelableRoutePoints(Parcel in) {
        final int size = in.readInt();
        routePoints = new ArrayList<>();
        for (int i = 0; i < size; ++i) {
            routePoints.add(new RoutePoint(in));
        }
    }

    ParcelableRoutePoints() {
        routePoints = new ArrayList<>();
    }

    private List<RoutePoint> routePoints;

    public static final Creator<ParcelableRoutePoints> CREATOR = new Creator<ParcelableRoutePoints>() {
        @Override
        public ParcelableRoutePoints createFromParcel(Parcel in) {
            return new ParcelableRoutePoints(in);
        }

        @Override
        public ParcelableRoutePoints[] newArray(int size) {
            return new ParcelableRoutePoints[size];
        }
    };

    /**
     * Returns the held list itself, so changes made through it are what writeToParcel later sends.
     */
    public List<RoutePoint> getRoutePoints() {
        return routePoints;
    }

    public void setRoutePoints(List<RoutePoint> routePoints) {
        this.routePoints = routePoints;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only points with a position are written
        int n = 0;
        // The reader loops on this count, so it is found before any point is written: three points
        // with one null position write 2, then two points.
        for (RoutePoint routePoint : routePoints) {
            if (routePoint.getPosition() != null) {
                n += 1;
            }
        }
        dest.writeInt(n);
        for (RoutePoint routePoint : routePoints) {
            if (routePoint.getPosition() != null) {
                routePoint.writeToParcel(dest, flags);
            }
        }
    }
}
