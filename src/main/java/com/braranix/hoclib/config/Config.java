package com.braranix.hoclib.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's server addresses. The host app may override the base address with the manifest
 * meta-data {@link #META_GLOBAL_URL}; without it the built-in value stays.
 */
public final class Config
{
    public static final String META_GLOBAL_URL = "com.braranix.hoclib.GLOBAL_URL";

    /** Base address of the SDK's server; every request path is appended to it. */
    public static String globalUrl = "";
    /** Default request path of PostRequest. */
    public static String defaultUrl = "";

    private Config()
    {
    }

    /**
     * Reads the manifest meta-data; safe to call more than once.
     */
    public static void init(Context context)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.getString(META_GLOBAL_URL) != null)
                globalUrl = meta.getString(META_GLOBAL_URL);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
