package functions.task.util;

import android.os.Build;

/**
 * The device lines that head a crash report.
 */
class AppInfo2 {

    static String getAppInfo() {
        return "brand=" + Build.BRAND
                + "\nmodel=" + Build.MODEL
                + "\nrelease=" + Build.VERSION.RELEASE
                + "\nsdk=" + Build.VERSION.SDK_INT
                + "\nrom=" + RomUtils.getRomName() + RomUtils.getRomVersion();
    }
}
