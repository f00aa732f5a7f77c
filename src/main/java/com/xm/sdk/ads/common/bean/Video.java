package com.xm.sdk.ads.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The video of an ad's material: its address and its cover picture.
 */
public class Video implements Parcelable {

    private String url;
    private String coverUrl;

    public String getUrl() {
        return url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.url);
        out.writeString(this.coverUrl);
    }

    public Video() {
    }

    public Video(Parcel in) {
        this.url = in.readString();
        this.coverUrl = in.readString();
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {

        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
