package com.xm.sdk.ads.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of an ad's material.
 */
public class Pic implements Parcelable {

    private String sourceUrl;

    public String getSourceUrl() {
        return sourceUrl;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.sourceUrl);
    }

    public Pic() {
    }

    public Pic(Parcel in) {
        this.sourceUrl = in.readString();
    }

    public static final Parcelable.Creator<Pic> CREATOR = new Parcelable.Creator<Pic>() {

        @Override
        public Pic createFromParcel(Parcel source) {
            return new Pic(source);
        }

        @Override
        public Pic[] newArray(int size) {
            return new Pic[size];
        }
    };
}
