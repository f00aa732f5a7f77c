package com.selbevik.hmsdk.util;

import android.net.Uri;
import android.text.TextUtils;

public class PathHelper {

    /**
     * The suffix of the last path segment with its dot, e.g. ".gif" for "http://a/b/c.gif?x=1";
     * "" when it has none.
     */
    public static String getSuffix(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment == null || segment.lastIndexOf('.') < 0) {
            return "";
        }
        return segment.substring(segment.lastIndexOf('.'));
    }
}
