package com.braranix.hoclib.adlib;

import java.util.ArrayList;

/**
 * A video ad as AdDetailParser reads it: the ad's fields plus its image, duration, video files and
 * the tracking lists of each playback event.
 */
public class AdDetail extends AdData {
    public String image;
    public String duration;

    public ArrayList<String> imageUrls = new ArrayList<String>();
    public ArrayList<String> videoUrls = new ArrayList<String>();
    public ArrayList<String> startUrls = new ArrayList<String>();
    public ArrayList<String> firstQuartileUrls = new ArrayList<String>();
    public ArrayList<String> midpointUrls = new ArrayList<String>();
    public ArrayList<String> thirdQuartileUrls = new ArrayList<String>();
    public ArrayList<String> completeUrls = new ArrayList<String>();
    public ArrayList<String> pauseUrls = new ArrayList<String>();
    public ArrayList<String> resumeUrls = new ArrayList<String>();
    public ArrayList<String> skipUrls = new ArrayList<String>();
    public ArrayList<String> muteUrls = new ArrayList<String>();
    public ArrayList<String> unmuteUrls = new ArrayList<String>();
    public ArrayList<String> fullscreenUrls = new ArrayList<String>();
    public ArrayList<String> closeUrls = new ArrayList<String>();
}
