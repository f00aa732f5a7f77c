package com.xm.sdk.ads.common.download.system;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of one system (DownloadManager) download: the path of the file it writes.
 */
public class SystemFileDownloadConfig implements Parcelable {

    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.filePath);
    }

    public SystemFileDownloadConfig() {
    }

    public SystemFileDownloadConfig(Parcel in) {
        this.filePath = in.readString();
    }

    public static final Creator<SystemFileDownloadConfig> CREATOR = new Creator<SystemFileDownloadConfig>() {
        @Override
        public SystemFileDownloadConfig createFromParcel(Parcel parcel) {
            return new SystemFileDownloadConfig(parcel);
        }

        @Override
        public SystemFileDownloadConfig[] newArray(int size) {
            return new SystemFileDownloadConfig[size];
        }
    };
}
