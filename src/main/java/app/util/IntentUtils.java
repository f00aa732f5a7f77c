/*
 * Builds intents for installing an APK, opening a parsed intent URI, or launching an installed
 * app. Each method returns null or false and logs the error instead of throwing. Any intent that
 * may be started from a non-Activity context gets FLAG_ACTIVITY_NEW_TASK, because Android requires
 * that flag when an activity is started outside an Activity context.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.util.log.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class IntentUtils {

    public static Intent getInstallIntent(Context context, String filePath) {
        return getInstallIntent(context, new File(filePath));
    }

    public static Intent getInstallIntent(Context context, File apkFile) {
        Intent result = null;
        if (apkFile != null && apkFile.exists()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                if (Build.VERSION.SDK_INT >= 24) {
                    ProviderInfo p = ProviderUtils.findProvider(context, "android.support.v4.content.FileProvider");
                    if (p == null) {
                        return null;
                    }
                    // The provider has to allow URI grants and declare an authority; otherwise
                    // there is no content URI and the method returns null.
                    if (!p.grantUriPermissions) {
                        return null;
                    }
                    if (TextUtils.isEmpty(p.authority)) {
                        return null;
                    }
                    // call FileProvider.getUriForFile via reflection
                    Class fileProviderClass = Class.forName("android.support.v4.content.FileProvider");
                    // getUriForFile is a static method reached by reflection, so it is invoked
                    // with a null receiver.
                    Method method = fileProviderClass.getDeclaredMethod("getUriForFile", Context.class, String.class, File.class);
                    method.setAccessible(true);
                    Object uriObject = method.invoke(null, context, p.authority, apkFile);
                    if (uriObject == null) {
                        return null;
                    }
                    uri = (Uri) uriObject;
                    // grant uri permissions
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    // Below API 24 a plain file URI works.
                    uri = Uri.fromFile(apkFile);
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The flag is added on every path, because callers may start this intent from any
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                result = intent;
            } catch (Throwable e) {
                Logger.logError(e);
            }
        }
        return result;
    }

    public static Intent parseIntentWithFlags(Context context, String s, int flags) {
        Intent result = null;
        try {
            Intent intent = Intent.parseUri(s, flags);
            if (intent != null) {
                // The intent is returned only if at least one activity can handle it.
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
                if (list != null && !list.isEmpty()) {
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    result = intent;
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static Intent parseIntent(Context context, String s) {
        return parseIntentWithFlags(context, s, 0);
    }

    public static boolean startApp(Context context, String packageName) {
        return launchApp(context, packageName, 0);
    }

    public static boolean launchApp(Context context, String packageName, int flags) {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // This is null when the package is not installed or has no launcher activity, and
                // then the method returns false.
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // The caller's flags are combined with the flag above, not put in its place.
                    intent.addFlags(flags);
                    context.startActivity(intent);
                    result = true;
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

}
