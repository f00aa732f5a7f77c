/*
 * Carries an ad's key and load timeout (5000 ms unless set), and builds and matches such keys. A
 * key is "EAI_" + originId + "_" + adsId + "_", and generateKey appends elapsedRealtime and a
 * random 100–999 suffix. matches checks a given origin and ad id by testing whether the stored key
 * contains that built prefix. Parcel data writes Type's fields first, then key and timeout, and
 * the Parcel constructor reads them back in the same order.
 */
package com.xm.sdk.ads.common.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.my.sxg.core_framework.utils.ObjectUtil;
import com.my.sxg.core_framework.utils.text.TextUtil;

public class AdsExtra extends Type {

    private static final String prefix = "EAI";

    private String key;
    private long timeout = 5000L;

    public String getKey() {
        return key;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * For originId "o1" and adsId "a9", the text looked for in key is "EAI_o1_a9_".
     */
    public static boolean containsKey(String key, String originId, String adsId) {
        String keyInfo = buildKey(originId, adsId);
        return TextUtil.contains((CharSequence) key, (CharSequence) keyInfo);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * True when the ad is missing or it has no extra.
     */
    public static boolean isInvalid(Ads ads) {
        if (ObjectUtil.isNull(ads)) {
            return true;
        } else {
            return ObjectUtil.isNull(ads.getExtra());
        }
    }

    public boolean matches(String originId, String adsId) {
        return containsKey(key, originId, adsId);
    }

    public static String buildKey(String originID, String adsId) {
        return prefix + "_" + originID + "_" + adsId + "_";
    }

    public static String generateKey(String originID, String adsId) {
        String keyInfo = buildKey(originID, adsId);
        // Math.random()*900+100 lies in [100, 1000), so the cast gives 100 to 999. Example result:
        // "EAI_o1_a9_" + 86400000 + "_" + 417.
        return keyInfo + SystemClock.elapsedRealtime() + "_" + (long)(Math.random() * 900.0D + 100.0D);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(this.key);
        out.writeLong(this.timeout);
    }

    public AdsExtra() {
    }

    public AdsExtra(Parcel in) {
        super(in);
        this.key = in.readString();
        this.timeout = in.readLong();
    }

    public static final Parcelable.Creator<AdsExtra> CREATOR = new Parcelable.Creator<AdsExtra>() {

        @Override
        public AdsExtra createFromParcel(Parcel source) {
            return newInstance(source);
        }

        @Override
        public AdsExtra[] newArray(int size) {
            return newArrayOf(size);
        }

        public AdsExtra newInstance(Parcel source) {
            return new AdsExtra(source);
        }

        public AdsExtra[] newArrayOf(int size) {
            return new AdsExtra[size];
        }
    };
}
