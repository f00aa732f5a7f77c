/*
 * Finds a content provider that the calling app's own package declares, by matching its class
 * name.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;

import app.util.log.Logger;

public class ProviderUtils {

    /**
     * Returns the first declared provider whose fully qualified class name equals className
     * exactly, or null if there is none, or if context or className is empty, or if the lookup
     * fails.
     */
    public static ProviderInfo findProvider(Context context, String className) {
        ProviderInfo result = null;
        try {
            if (context != null && !TextUtils.isEmpty(className)) {
                // GET_PROVIDERS is needed here, because without it packageInfo.providers stays
                // null.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_PROVIDERS);
                if (packageInfo != null && packageInfo.providers != null) {
                    for (ProviderInfo provider: packageInfo.providers) {
                        if (provider.name.equals(className)) {
                            result = provider;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

}
