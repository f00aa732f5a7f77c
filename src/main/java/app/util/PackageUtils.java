/*
 * Checks whether a package is installed by asking PackageManager for its PackageInfo; a lookup
 * that fails, such as for an unknown package, gives null or false.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class PackageUtils {

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean result = false;
        try {
            if (getPackageInfo(context, packageName) != null) {
                result = true;
            }
        } catch (Throwable e) {
            // safe to ignore
        }
        return result;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo result = null;
        try {
            // For a package that isn't installed this throws NameNotFoundException, which the
            // catch block turns into null.
            result = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable e) {
            // safe to ignore
        }
        return result;
    }

}
