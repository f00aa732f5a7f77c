package com.xm.sdk.ads.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable base of the ad beans. It holds no fields, so subclasses write theirs after nothing.
 */
public abstract class Type implements Parcelable {

    public Type() {
    }

    public Type(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
