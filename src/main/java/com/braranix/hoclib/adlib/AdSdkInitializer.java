/*
 * Runs the ad SDK's one-time setup: it checks that PManager has been initialised in the right
 * Application callbacks, creates the ad directory, and collects device information. Initialisation
 * counts as done only once DeviceInfo.params holds more than 12 characters. Until then, each later
 * init call repeats the whole sequence.
 */
package com.braranix.hoclib.adlib;

import android.content.Context;
import android.util.Log;

import com.braranix.hoclib.PManager;
import com.braranix.hoclib.adlib.utils.AdPaths;

import java.io.File;

/**
 * 初始化SDK
 */

public final class AdSdkInitializer
{
    /**
     * Created eagerly, so the null check in getInstance only matters if this field is reset.
     */
    private static AdSdkInitializer instance = new AdSdkInitializer();

    public static long timestampA;
    public static long timestampB;
    /**
     * Set only in init's finally block and read at the start of init to skip repeat calls.
     */
    private        boolean initialized = false;

    public static AdSdkInitializer getInstance()
    {
        if (instance == null)
        {
            synchronized (AdSdkInitializer.class)
            {
                if (instance == null)
                    instance = new AdSdkInitializer();
            }
        }
        return instance;
    }

    @Override
    protected final void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Precondition: PManager.getInstance().attachBaseContext must already have run, or this
     * returns without doing anything but the check of params below.
     */
    public final void init(Context context)
    {
        if (initialized)
        {
            return;
        }
        try
        {
            if (!PManager.isAttachInited)
            {
                Log.e("初始化失败", "请在Application的attachBaseContext()方法中添加PManager.getInstance().attachBaseContext(base)方法进行初始化!");
                return;
            }
            // When onCreate has not run, it is logged and called here, and setup goes on without
            // checking isSetInited. The isSetInited check applies only when onCreate had already
            // run.
            if (!PManager.isCreateInited)
            {
                Log.e("初始化失败", "请在Application的onCreate()方法中添加 PManager.getInstance().onCreate(context);方法进行初始化!");
                PManager.getInstance().onCreate(context);
            }
            else if (!PManager.isSetInited)
            {
                Log.e("初始化失败", "请在Application的onCreate()方法中添加 PManager.getInstance().setChannel(this,\"渠道号\");方法进行初始化!");
                return;
            }
            File file = new File(AdPaths.dirPath);
            // mkdir creates just the last directory level, so this relies on the parent of
            // AdPaths.dirPath already existing.
            if (!file.exists())
                file.mkdir();
            DeviceInfo.collectDeviceInfo(context);
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
        finally
        {
            // 设备参数足够长时才视为初始化完成
            try
            {
                if (DeviceInfo.params != null)
                {
                    if (DeviceInfo.params.length() <= 12)
                    {
                        initialized = false;
                    }
                    else
                    {
                        initialized = true;
                    }
                }
            }
            catch (Exception exception)
            {
            }
        }
    }

}
