package com.braranix.hoclib;

import android.content.Context;

import com.braranix.hoclib.config.Config;

/**
 * The SDK's start-up state. The host application has to call the SDK's start-up methods in order;
 * each sets its flag, and AdSdkInitializer checks the flags before it collects device data.
 */
public final class PManager
{
    public static boolean isAttachInited = false;
    public static boolean isCreateInited = false;
    public static boolean isSetInited = false;

    private static volatile PManager instance;

    private PManager()
    {
    }

    public static PManager getInstance()
    {
        if (instance == null)
        {
            synchronized (PManager.class)
            {
                if (instance == null)
                    instance = new PManager();
            }
        }
        return instance;
    }

    /**
     * To be called from Application.onCreate(); reads the SDK's settings.
     */
    public final void onCreate(Context context)
    {
        Config.init(context);
        isCreateInited = true;
    }
}
