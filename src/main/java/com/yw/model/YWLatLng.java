/*
 * A latitude/longitude pair with a label that can be passed between Android components as a
 * Parcelable. writeToParcel and CREATOR must read and write the same fields in the same order.
 */
package com.yw.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A position on the map: latitude first, then longitude, with an optional label.
 */
public class YWLatLng implements Parcelable {

    public double latitude;
    public double longitude;
    public String label;

    public YWLatLng() {
    }

    public YWLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(label);
    }

    public static final Creator<YWLatLng> CREATOR = new Creator<YWLatLng>() {
        @Override
        public YWLatLng createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readDouble is latitude and the
            // second is longitude, matching the write order; the label is read last.
            YWLatLng latLng = new YWLatLng(source.readDouble(), source.readDouble());
            latLng.label = source.readString();
            return latLng;
        }

        @Override
        public YWLatLng[] newArray(int size) {
            return new YWLatLng[size];
        }
    };
}
