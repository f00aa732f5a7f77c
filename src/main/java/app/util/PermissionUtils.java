/*
 * Checks that a package holds every permission in a list, through PackageManager.checkPermission.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

import app.util.log.Logger;

public class PermissionUtils {

    public static boolean hasPermissions(Context context, String packageName, String[] permissions) {
        // A null or empty list gives false, not true.
        boolean hasPermissions = false;
        try {
            if (permissions != null && permissions.length != 0) {
                for (String permission : permissions) {
                    int permissionCheck = context.getPackageManager().checkPermission(permission, packageName);
                    // Stops at the first permission not granted; for example, with {A, B} where B
                    // is denied, the result is false.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
                hasPermissions = true;
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return hasPermissions;
    }

    /**
     * Checks the calling context's own package.
     */
    public static boolean hasPermissions(Context context, String ...permissions) {
        return hasPermissions(context, context.getPackageName(), permissions);
    }

}
