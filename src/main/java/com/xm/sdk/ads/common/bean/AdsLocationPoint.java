/*
 * Parcelable pair of touch points that holds the down and up coordinates as floats, each 0 until
 * set. writeToParcel writes downX, downY, upX and upY, and the Parcel constructor reads them in
 * that same order, so any new field must go at the same position in both.
 */
package com.xm.sdk.ads.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AdsLocationPoint implements Parcelable {

    private float downX;
    private float downY;
    private float upX;
    private float upY;

    public float getDownX() {
        return downX;
    }

    public float getDownY() {
        return downY;
    }

    public float getUpX() {
        return upX;
    }

    public float getUpY() {
        return upY;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(this.downX);
        out.writeFloat(this.downY);
        out.writeFloat(this.upX);
        out.writeFloat(this.upY);
    }

    public AdsLocationPoint() {
    }

    public AdsLocationPoint(Parcel in) {
        this.downX = in.readFloat();
        this.downY = in.readFloat();
        this.upX = in.readFloat();
        this.upY = in.readFloat();
    }

    /**
     * CREATOR rebuilds instances through the Parcel constructor; newArray returns an array of
     * nulls of the requested size.
     */
    public static final Parcelable.Creator<AdsLocationPoint> CREATOR = new Parcelable.Creator<AdsLocationPoint>() {

        @Override
        public AdsLocationPoint createFromParcel(Parcel source) {
            return newInstance(source);
        }

        @Override
        public AdsLocationPoint[] newArray(int size) {
            return newArrayOf(size);
        }

        public AdsLocationPoint newInstance(Parcel source) {
            return new AdsLocationPoint(source);
        }

        public AdsLocationPoint[] newArrayOf(int size) {
            return new AdsLocationPoint[size];
        }
    };

    public void setDownX(float downX) {
        this.downX = downX;
    }

    public void setDownY(float downY) {
        this.downY = downY;
    }

    public void setUpX(float upX) {
        this.upX = upX;
    }

    public void setUpY(float upY) {
        this.upY = upY;
    }
}
