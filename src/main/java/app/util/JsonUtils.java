/*
 * Typed readers and a writer for org.json values that fall back to a caller's default rather than
 * throw. A missing key, a JSON null, an index outside the array or a failed conversion all give
 * the default, and any exception is logged. The string readers also treat blank values as missing.
 */
package app.util;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.log.Logger;

public class JsonUtils {

    public static boolean hasKey(JSONObject json, String key) {
        // False both when the key is absent and when its value is JSON null.
        return json != null && !json.isNull(key);
    }

    public static JSONObject parseJson(String s) {
        JSONObject result = null;
        try {
            if (s != null) {
                result = new JSONObject(s);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static String optString(JSONObject json, String key, String defValue) {
        String result = defValue;
        try {
            if (hasKey(json, key)) {
                // getString converts non-string values to their text, so a number 5 is read as
                // "5"; the result is trimmed, and an empty result keeps the default.
                String s = json.getString(key);
                if (s != null) {
                    s = s.trim();
                    if (s.length() > 0) {
                        result = s;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static boolean optBoolean(JSONObject json, String key, boolean defValue) {
        boolean result = defValue;
        try {
            if (hasKey(json, key)) {
                result = json.getBoolean(key);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static String optString(JSONArray json, int index, String defValue) {
        String result = defValue;
        try {
            // Valid indices are 0 to length minus 1; for example, index 3 in an array of 3 returns
            // the default.
            if (json != null && json.length() > index && index > -1) {
                String s = json.getString(index);
                if (s != null) {
                    s = s.trim();
                    if (s.length() > 0) {
                        result = s;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static int optInt(JSONObject json, String key, int defValue) {
        int result = defValue;
        try {
            if (hasKey(json, key)) {
                // getInt converts a numeric string such as "42" and drops the fraction of a
                // double, so 3.7 gives 3; text that isn't a number gives the default.
                result = json.getInt(key);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static long optLong(JSONObject json, String key, long defValue) {
        long result = defValue;
        try {
            if (hasKey(json, key)) {
                result = json.getLong(key);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static float optFloat(JSONObject json, String key, float defValue) {
        float result = defValue;
        try {
            if (hasKey(json, key)) {
                // The value is read as a double and narrowed to float, which can lose precision.
                result = (float) json.getDouble(key);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static JSONObject optJSONObject(JSONObject json, String key, JSONObject defValue) {
        JSONObject result = defValue;
        try {
            if (hasKey(json, key)) {
                result = json.getJSONObject(key);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static JSONObject optJSONObject(JSONArray json, int index, JSONObject defValue) {
        JSONObject result = defValue;
        try {
            if (json != null && json.length() > index && index > -1) {
                result = json.getJSONObject(index);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static JSONArray optJSONArray(JSONObject json, String key, JSONArray defValue) {
        JSONArray result = defValue;
        try {
            if (hasKey(json, key)) {
                result = json.getJSONArray(key);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return result;
    }

    public static void put(JSONObject json, String key, Object value) {
        if (json != null) {
            try {
                // A failed put is logged and swallowed, so the caller never learns that it failed.
                json.put(key, value);
            } catch (Throwable e) {
                Logger.logError(e);
            }
        }
    }

}
