package com.braranix.hoclib.adlib;

/**
 * Keys of the SDK's ad JSON and of the extras that carry an ad between its components.
 * A reply is {code, message, data:{...}}; a video ad's tracking lists are under data.events.
 */
public final class AdKeys {
    public static final String KEY_CODE = "code";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DATA = "data";

    public static final String KEY_URL = "url";
    public static final String KEY_AD_ID = "adId";
    public static final String KEY_AD_TYPE = "adType";
    public static final String KEY_CLICK_MODE = "clickMode";
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_TEXT = "text";
    public static final String KEY_HTML = "html";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_NAME = "name";
    public static final String KEY_ICON = "icon";
    public static final String KEY_DEEPLINK = "deepLink";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_PACKAGE_SIZE = "packageSize";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_DURATION = "duration";

    public static final String KEY_WIN_URLS = "winUrls";
    public static final String KEY_SHOW_URLS = "showUrls";
    public static final String KEY_LOAD_URLS = "loadUrls";
    public static final String KEY_VIEW_URLS = "viewUrls";
    public static final String KEY_DEEPLINK_URLS = "deepLinkUrls";
    public static final String KEY_REQUEST_URLS = "requestUrls";
    public static final String KEY_OPEN_URLS = "openUrls";
    public static final String KEY_CLICK_URLS = "clickUrls";
    public static final String KEY_DOWNLOAD_START_URLS = "downloadStartUrls";
    public static final String KEY_DOWNLOAD_END_URLS = "downloadEndUrls";
    public static final String KEY_IMAGE_URLS = "imageUrls";
    public static final String KEY_VIDEO_URLS = "videoUrls";

    public static final String KEY_EVENTS = "events";
    public static final String KEY_START_URLS = "start";
    public static final String KEY_FIRST_QUARTILE_URLS = "firstQuartile";
    public static final String KEY_MIDPOINT_URLS = "midpoint";
    public static final String KEY_THIRD_QUARTILE_URLS = "thirdQuartile";
    public static final String KEY_COMPLETE_URLS = "complete";
    public static final String KEY_PAUSE_URLS = "pause";
    public static final String KEY_RESUME_URLS = "resume";
    public static final String KEY_SKIP_URLS = "skip";
    public static final String KEY_MUTE_URLS = "mute";
    public static final String KEY_UNMUTE_URLS = "unmute";
    public static final String KEY_FULLSCREEN_URLS = "fullscreen";
    public static final String KEY_CLOSE_URLS = "close";

    public static final String EXTRA_AD_ID = "extra_ad_id";

    private AdKeys() {
    }
}
