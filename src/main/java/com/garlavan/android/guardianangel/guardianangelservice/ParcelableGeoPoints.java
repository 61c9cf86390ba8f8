package com.garlavan.android.guardianangel.guardianangelservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

public class ParcelableGeoPoints implements Parcelable {
	
	private GeoPoint [] points;


	ParcelableGeoPoints() {
		points = new GeoPoint[0];
	}

	/**
	 * Reads the layout writeToParcel writes: a count, then latitude and longitude in microdegrees
	 * for each point. Both methods must keep the same order.
	 */
	private ParcelableGeoPoints(Parcel in) {
		points = new GeoPoint[in.readInt()];
		for (int i = 0; i < points.length; i++) {
			points[i] = new GeoPoint(in.readInt(), in.readInt());
		}
	}

	public ParcelableGeoPoints(GeoPoint points[]) {
		this.points = points;
	}

	public final GeoPoint [] getPoints() {
		return points;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Null entries are dropped, so a round trip can return a shorter array with shifted indices.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Only non-null points are written, so the count is taken first
		int length = 0;
		for (int i = 0; i < points.length; i++) {
			if (points[i] != null) ++length;
		}
		dest.writeInt(length);
		for (int i = 0; i < points.length; i++) {
			if (points[i] != null) {
				dest.writeInt(points[i].getLatitudeE6());
				dest.writeInt(points[i].getLongitudeE6());
			}
		}
	}

	public static final Parcelable.Creator CREATOR = new ParcelableGeoPointsCreator();

	/**
	 * Nested, so that it can reach the private reading constructor.
	 */
	static class ParcelableGeoPointsCreator implements Parcelable.Creator<ParcelableGeoPoints> {
		public ParcelableGeoPoints createFromParcel(Parcel in) {
			return new ParcelableGeoPoints(in);
		}

		public ParcelableGeoPoints[] newArray(int size) {
			return new ParcelableGeoPoints[size];
		}
	}

}
