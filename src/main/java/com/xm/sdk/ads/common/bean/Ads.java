package com.xm.sdk.ads.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ad: its extra data, its material and its tracking switches. The Parcel layout is the
 * parent's fields, then extra, material and statisticsLog.
 */
public class Ads extends Type {

    private AdsExtra extra;
    private Material material;
    private StatisticsLog statisticsLog;

    public AdsExtra getExtra() {
        return extra;
    }

    public Material getMaterial() {
        return material;
    }

    public StatisticsLog getStatisticsLog() {
        return statisticsLog;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(this.extra, flags);
        out.writeParcelable(this.material, flags);
        out.writeParcelable(this.statisticsLog, flags);
    }

    public Ads() {
    }

    public Ads(Parcel in) {
        super(in);
        this.extra = in.readParcelable(AdsExtra.class.getClassLoader());
        this.material = in.readParcelable(Material.class.getClassLoader());
        this.statisticsLog = in.readParcelable(StatisticsLog.class.getClassLoader());
    }

    public static final Parcelable.Creator<Ads> CREATOR = new Parcelable.Creator<Ads>() {

        @Override
        public Ads createFromParcel(Parcel source) {
            return new Ads(source);
        }

        @Override
        public Ads[] newArray(int size) {
            return new Ads[size];
        }
    };
}
