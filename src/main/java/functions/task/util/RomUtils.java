package functions.task.util;

import android.os.Build;
import android.text.TextUtils;

/**
 * Name and version of the vendor's system on top of Android, read from the system properties
 * that each vendor sets.
 */
class RomUtils {
    private static final String[][] ROMS = {
            {"MIUI", "ro.miui.ui.version.name"},
            {"EMUI", "ro.build.version.emui"},
            {"ColorOS", "ro.build.version.opporom"},
            {"FuntouchOS", "ro.vivo.os.version"},
            {"Flyme", "ro.build.display.id"},
    };

    static String getRomName() {
        String[] rom = findRom();
        return rom != null ? rom[0] : Build.MANUFACTURER;
    }

    static String getRomVersion() {
        String[] rom = findRom();
        return rom != null ? getProperty(rom[1]) : Build.DISPLAY;
    }

    private static String[] findRom() {
        for (String[] rom : ROMS) {
            String value = getProperty(rom[1]);
            // Every system sets ro.build.display.id; only Flyme names itself in it.
            if (!TextUtils.isEmpty(value) && (!"Flyme".equals(rom[0]) || value.toLowerCase().contains("flyme"))) {
                return rom;
            }
        }
        return null;
    }

    private static String getProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
