/*
 * Parcelable ad content: strings for key, url, cover, icon, action text, action url, description
 * and package name, plus a picture list and a video. The static checks on an Ads object return
 * true when a required part is missing, and otherwise take their result from hasRequiredUrls.
 * Parcel data writes Type's fields first and then the fields in declaration order, and the Parcel
 * constructor must read them in the same order.
 */
package com.xm.sdk.ads.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.my.sxg.core_framework.utils.ObjectUtil;

import java.util.ArrayList;

public class Material extends Type {

    private String key;
    private String url;
    private String coverUrl;
    private String iconUrl;
    private String actionText;
    private String description;
    private String actionUrl;
    private String packageName;
    /**
     * Starts as an empty list, but setPics and parceling replace it with whatever list is given or
     * read, so it can be null afterwards.
     */
    private ArrayList<Pic> pics = new ArrayList<Pic>();
    private Video video;

    public String getUrl() {
        return url;
    }

    public Video getVideo() {
        return video;
    }

    /**
     * 获取图片
     */
    public ArrayList<Pic> getPics() {
        return pics;
    }

    public String getKey() {
        return key;
    }

    /**
     * Only a null check; a material with no fields set does not count as empty.
     */
    public static boolean isMaterialEmpty(Material material) {
        if (ObjectUtil.isNull(material)) {
            return true;
        }
        return false;
    }

    public static boolean isMaterialNull(Ads ads) {
        if (ObjectUtil.isNull(ads)) {
            return true;
        } else {
            return ObjectUtil.isNull(ads.getMaterial());
        }
    }

    /**
     * Returns true when the ad, its material or its video is missing, or when the video's cover
     * url or url is null. Only when all of these are present does the result come from
     * hasRequiredUrls, which is true only if the material's key and cover url are both empty. For
     * example, a complete video whose material has key "k" gives false.
     */
    public static boolean isVideoValid(Ads ads) {
        if (ObjectUtil.isNull(ads)) {
            return true;
        }
        Material material = ads.getMaterial();
        if (ObjectUtil.isNull(material)) {
            return true;
        }
        Video video = material.getVideo();
        if (ObjectUtil.isNull(video)) {
            return true;
        }
        if (ObjectUtil.isNull(video.getCoverUrl()) || ObjectUtil.isNull(video.getUrl())) {
            return true;
        } else {
            return Material.hasRequiredUrls(material);
        }
    }

    /**
     * Scans for the first pic that is non-null and has a non-null source url. If none is found,
     * including when the list is empty, the result is true; otherwise it comes from
     * hasRequiredUrls, as in isVideoValid.
     */
    public static boolean hasValidPics(Ads ads) {
        if (ObjectUtil.isNull(ads)) {
            return true;
        }
        Material material = ads.getMaterial();
        if (ObjectUtil.isNull(material)) {
            return true;
        }
        ArrayList<Pic> pics = material.getPics();
        if (ObjectUtil.isNull(pics)) {
            return true;
        }
        Pic targetPic = null;
        for (Pic pic : pics) {
            if (ObjectUtil.isNull(pic) || ObjectUtil.isNull(pic.getSourceUrl())) {
                continue;
            } else {
                targetPic = pic;
                break;
            }
        }

        // targetPic is non-null only when the loop found a pic with a source url, so this branch
        // is taken exactly when the scan found nothing.
        if (ObjectUtil.isNull(targetPic) || ObjectUtil.isNull(targetPic.getSourceUrl())) {
            return true;
        } else {
            return Material.hasRequiredUrls(material);
        }
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setDescription(String s) {
        this.description = s;
    }

    public String getActionText() {
        return actionText;
    }

    public String getDescription() {
        return description;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The pics list goes through writeList, so each Pic is written with Parcel's generic value
     * writing, and the constructor reads it back with Pic's class loader.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(this.key);
        out.writeString(this.url);
        out.writeString(this.coverUrl);
        out.writeString(this.iconUrl);
        out.writeString(this.actionText);
        out.writeString(this.description);
        out.writeString(this.actionUrl);
        out.writeString(this.packageName);
        out.writeList(this.pics);
        out.writeParcelable(this.video, 1);
    }

    public Material() {
    }

    public Material(Parcel in) {
        super(in);
        this.key = in.readString();
        this.url = in.readString();
        this.coverUrl = in.readString();
        this.iconUrl = in.readString();
        this.actionText = in.readString();
        this.description = in.readString();
        this.actionUrl = in.readString();
        this.packageName = in.readString();
        this.pics = in.readArrayList(Pic.class.getClassLoader());
        this.video = in.readParcelable(Video.class.getClassLoader());
    }

    /**
     * True for a null material, or when ObjectUtil.isEmpty holds for both key and cover url; if
     * either one is set, the result is false.
     */
    private static boolean hasRequiredUrls(Material material) {
        if (ObjectUtil.isNull(material)) {
            return true;
        } else {
            return ObjectUtil.isEmpty(material.getKey()) && ObjectUtil.isEmpty(material.getCoverUrl());
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public void setPics(ArrayList<Pic> pics) {
        this.pics = pics;
    }

    /**
     * CREATOR builds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<Material> CREATOR = new Parcelable.Creator<Material>() {

        @Override
        public Material createFromParcel(Parcel source) {
            return newInstance(source);
        }

        @Override
        public Material[] newArray(int size) {
            return newArrayOf(size);
        }

        public Material newInstance(Parcel source) {
            return new Material(source);
        }

        public Material[] newArrayOf(int size) {
            return new Material[size];
        }
    };
}
