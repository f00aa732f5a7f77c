package com.xm.sdk.ads.global;

import android.app.Application;
import android.content.Context;

/**
 * The xm SDK's global state: the application it runs in, set by init.
 */
public class WSSdkAds {

    private static final WSSdkAds INSTANCE = new WSSdkAds();

    private Application context;

    public static WSSdkAds getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = (Application) context.getApplicationContext();
    }

    public Application getContext() {
        return context;
    }
}
