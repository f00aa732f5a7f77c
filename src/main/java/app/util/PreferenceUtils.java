/*
 * Reads and writes string values in the shared preferences file "cp", opened in multi-process mode
 * so that other processes of the app see the changes.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    public static boolean putString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("cp", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes to disk before it returns and reports whether the write succeeded.
        return editor.commit();
    }

    public static String getString(Context context, String key) {
        // Returns null when the key is missing.
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("cp", Context.MODE_MULTI_PROCESS);
        return prefs.getString(key, defaultValue);
    }

}
