/*
 * Holds the state of one system-managed download: the ad it belongs to, its download config, the
 * URL, the id returned by the system download manager, a per-task tag and the target package name.
 * It is Parcelable so it can travel in Intents or Bundles, and writeToParcel and the Parcel
 * constructor must keep the same field order. DownLoadReceiver looks a Download up by its id
 * string and uses APK_SUFFIX to decide whether the finished file is opened directly.
 */
package com.xm.sdk.ads.common.download.system.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.xm.sdk.ads.common.bean.Ads;
import com.xm.sdk.ads.common.download.system.SystemFileDownloadConfig;

public class Download implements Parcelable {
    /**
     * Suffix matched against the configured file path in DownLoadReceiver; a path ending in it is
     * opened as soon as the download completes.
     */
    public static final CharSequence APK_SUFFIX = ".apk";
    /**
     * Written and read as a nested Parcelable; a null value round-trips as null through
     * writeParcelable and readParcelable.
     */
    private SystemFileDownloadConfig systemFileDownloadConfig;
    private Ads ads;
    // 下载链接
    private String downloadUrl;
    // 系统下载管理器下在后返回的ID
    private String downloadId;
    // 每次下载任务的唯一TAG
    private String downloadTag;
    // 下载安装的目标应用包名
    private String packageName;

    public Download() {
    }

    public Ads getAds() {
        return ads;
    }

    public SystemFileDownloadConfig getSystemFileDownloadConfig() {
        return systemFileDownloadConfig;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadTag() {
        return downloadTag;
    }

    @Override
    public String toString() {
        return "Download{" +
                "systemFileDownloadConfig=" + systemFileDownloadConfig +
                ", ads=" + ads +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", downloadId='" + downloadId + '\'' +
                ", downloadTag='" + downloadTag + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE; the nested objects are written
        // before the four strings, and the Parcel constructor reads them back in the same
        // sequence.
        dest.writeParcelable(this.systemFileDownloadConfig, 1);
        dest.writeParcelable(this.ads, 1);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.downloadId);
        dest.writeString(this.downloadTag);
        dest.writeString(this.packageName);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reordering either side would put
     * values in the wrong fields, because a Parcel has no field names.
     */
    public Download(Parcel in) {
        this.systemFileDownloadConfig = in.readParcelable(SystemFileDownloadConfig.class.getClassLoader());
        this.ads = in.readParcelable(Ads.class.getClassLoader());
        this.downloadUrl = in.readString();
        this.downloadId = in.readString();
        this.downloadTag = in.readString();
        this.packageName = in.readString();
    }

    /**
     * Raw Creator whose Object-typed methods delegate to the typed helpers below, so the platform
     * gets Download instances and Download arrays.
     */
    public static final Creator<Download> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return createDownload(parcel);
        }


        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }


        public Download createDownload(Parcel parcel) {
            return new Download(parcel);
        }


        public Download[] createArray(int size) {
            return new Download[size];
        }
    };

    public void setAds(Ads ads) {
        this.ads = ads;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDownloadTag(String downloadTag) {
        this.downloadTag = downloadTag;
    }

    public void setSystemFileDownloadConfig(SystemFileDownloadConfig systemFileDownloadConfig) {
        this.systemFileDownloadConfig = systemFileDownloadConfig;
    }

    /**
     * Keeps the download manager's long id as a string; DownLoadReceiver rebuilds the same key
     * with id + "", so 42 must be stored as "42".
     */
    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }
}
