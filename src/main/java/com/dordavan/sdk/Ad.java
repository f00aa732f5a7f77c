package com.dordavan.sdk;

import android.content.Context;

import com.dordavan.down.PrefsHelper;
import com.jalbedor.sdk.PopAd;

/**
 * The SDK's stored ads.
 */
public class Ad {
    /** Forgets the pop-up ad kept for adType, once it has been shown. */
    public static void clearPopAd(Context context, PopAd.PopAdType adType) {
        PrefsHelper.remove(context, "popad_" + adType.name());
    }
}
