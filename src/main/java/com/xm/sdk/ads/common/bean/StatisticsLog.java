/*
 * Per-ad tracking settings: an on/off flag for each event kind, a log key and a list of URLs for
 * each event. isLogInvalid counts an ad as having no usable log when the log is missing or neither
 * click nor impression tracking is on. The parcel order is not the declaration order: logEnabled,
 * closeEnabled and failed come first, then the log key and the eight URL lists, and last the
 * impression, click, download and install flags. The Parcel constructor reads the same sequence,
 * so the two must change together.
 */
package com.xm.sdk.ads.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.my.sxg.core_framework.utils.ObjectUtil;

import java.util.ArrayList;

public class StatisticsLog implements Parcelable {

    /**
     * Only logEnabled defaults to true; the other flags start false.
     */
    private boolean impressionEnabled = false;
    private boolean clickEnabled = false;
    private boolean downloadEnabled = false;
    private boolean installEnabled = false;
    private boolean logEnabled = true;
    private boolean closeEnabled = false;
    private boolean failed;
    private String logKey;
    /**
     * The lists start empty and are replaced, by the setters or by parceling, with the exact list
     * passed in or read, not with copies.
     */
    private ArrayList<String> impressionUrls = new ArrayList<String>();
    private ArrayList<String> clickUrls = new ArrayList<String>();
    private ArrayList<String> downloadUrls = new ArrayList<String>();
    private ArrayList<String> installUrls = new ArrayList<String>();
    private ArrayList<String> openUrls = new ArrayList<String>();
    private ArrayList<String> closeUrls = new ArrayList<String>();
    private ArrayList<String> successUrls = new ArrayList<String>();
    private ArrayList<String> failUrls = new ArrayList<String>();

    /**
     * For example, a log with impression on and click off is valid and gives false; with both off
     * it gives true, whatever the download, install, log or close flags say.
     */
    public static boolean isLogInvalid(Ads ads) {
        if (ObjectUtil.isNull(ads)) {
            return true;
        } else {
            StatisticsLog statisticsLog = ads.getStatisticsLog();
            if (ObjectUtil.isNull(statisticsLog)) {
                return true;
            } else {
                return !statisticsLog.isClickEnabled() && !statisticsLog.isImpressionEnabled();
            }
        }
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public boolean isDownloadEnabled() {
        return downloadEnabled;
    }

    public boolean isInstallEnabled() {
        return installEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isCloseEnabled() {
        return closeEnabled;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getLogKey() {
        return logKey;
    }

    /**
     * The getters return the stored lists themselves, so a caller that adds to one changes this
     * log's content.
     */
    public ArrayList<String> getImpressionUrls() {
        return impressionUrls;
    }

    public ArrayList<String> getClickUrls() {
        return clickUrls;
    }

    public ArrayList<String> getDownloadUrls() {
        return downloadUrls;
    }

    public ArrayList<String> getInstallUrls() {
        return installUrls;
    }

    public ArrayList<String> getOpenUrls() {
        return openUrls;
    }

    public ArrayList<String> getCloseUrls() {
        return closeUrls;
    }

    public ArrayList<String> getSuccessUrls() {
        return successUrls;
    }

    public ArrayList<String> getFailUrls() {
        return failUrls;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Booleans go through writeValue, which boxes each one and writes a type tag before it, so
     * they must be read back with readValue, not readInt.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(this.logEnabled);
        out.writeValue(this.closeEnabled);
        out.writeValue(this.failed);
        out.writeString(this.logKey);
        out.writeList(this.impressionUrls);
        out.writeList(this.clickUrls);
        out.writeList(this.downloadUrls);
        out.writeList(this.installUrls);
        out.writeList(this.openUrls);
        out.writeList(this.closeUrls);
        out.writeList(this.successUrls);
        out.writeList(this.failUrls);
        out.writeValue(this.impressionEnabled);
        out.writeValue(this.clickEnabled);
        out.writeValue(this.downloadEnabled);
        out.writeValue(this.installEnabled);
    }

    public StatisticsLog() {
    }

    /**
     * Each readValue result is cast to boolean, which unboxes the Boolean written by
     * writeToParcel; booleans and strings need no custom class loader.
     */
    public StatisticsLog(Parcel in) {
        this.logEnabled = (boolean) in.readValue(ClassLoader.getSystemClassLoader());
        this.closeEnabled = (boolean) in.readValue(ClassLoader.getSystemClassLoader());
        this.failed = (boolean) in.readValue(ClassLoader.getSystemClassLoader());
        this.logKey = in.readString();
        // The lists come back as ArrayLists through readArrayList, in the order they were written.
        this.impressionUrls = in.readArrayList(String.class.getClassLoader());
        this.clickUrls = in.readArrayList(String.class.getClassLoader());
        this.downloadUrls = in.readArrayList(String.class.getClassLoader());
        this.installUrls = in.readArrayList(String.class.getClassLoader());
        this.openUrls = in.readArrayList(String.class.getClassLoader());
        this.closeUrls = in.readArrayList(String.class.getClassLoader());
        this.successUrls = in.readArrayList(String.class.getClassLoader());
        this.failUrls = in.readArrayList(String.class.getClassLoader());
        this.impressionEnabled = (boolean) in.readValue(ClassLoader.getSystemClassLoader());
        this.clickEnabled = (boolean) in.readValue(ClassLoader.getSystemClassLoader());
        this.downloadEnabled = (boolean) in.readValue(ClassLoader.getSystemClassLoader());
        this.installEnabled = (boolean) in.readValue(ClassLoader.getSystemClassLoader());
    }

    /**
     * CREATOR rebuilds instances through the Parcel constructor; newArray returns an array filled
     * with nulls.
     */
    public static final Parcelable.Creator<StatisticsLog> CREATOR = new Parcelable.Creator<StatisticsLog>() {

        @Override
        public StatisticsLog createFromParcel(Parcel source) {
            return newInstance(source);
        }

        @Override
        public StatisticsLog[] newArray(int size) {
            return newArrayOf(size);
        }

        public StatisticsLog newInstance(Parcel source) {
            return new StatisticsLog(source);
        }

        public StatisticsLog[] newArrayOf(int size) {
            return new StatisticsLog[size];
        }
    };

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public void setDownloadEnabled(boolean downloadEnabled) {
        this.downloadEnabled = downloadEnabled;
    }

    public void setInstallEnabled(boolean installEnabled) {
        this.installEnabled = installEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setCloseEnabled(boolean closeEnabled) {
        this.closeEnabled = closeEnabled;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * The setters store the given list reference directly; a null list is stored as is and written
     * as a null list by writeToParcel.
     */
    public void setFailUrls(ArrayList<String> failUrls) {
        this.failUrls = failUrls;
    }

    public void setClickUrls(ArrayList<String> clickUrls) {
        this.clickUrls = clickUrls;
    }

    public void setDownloadUrls(ArrayList<String> downloadUrls) {
        this.downloadUrls = downloadUrls;
    }

    public void setInstallUrls(ArrayList<String> installUrls) {
        this.installUrls = installUrls;
    }

    public void setOpenUrls(ArrayList<String> openUrls) {
        this.openUrls = openUrls;
    }

    public void setCloseUrls(ArrayList<String> closeUrls) {
        this.closeUrls = closeUrls;
    }

    public void setSuccessUrls(ArrayList<String> successUrls) {
        this.successUrls = successUrls;
    }

    /**
     * isLogInvalid reads this together with clickEnabled.
     */
    public boolean isImpressionEnabled() {
        return this.impressionEnabled;
    }

    public void setImpressionEnabled(boolean impressionEnabled) {
        this.impressionEnabled = impressionEnabled;
    }

    public void setLogKey(String logKey) {
        this.logKey = logKey;
    }

    public void setImpressionUrls(ArrayList<String> impressionUrls) {
        this.impressionUrls = impressionUrls;
    }
}
