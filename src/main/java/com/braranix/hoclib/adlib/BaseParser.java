package com.braranix.hoclib.adlib;

import org.json.JSONObject;

/**
 * Base of the SDK's JSON parsers. A missing or null key gives 0 or null rather than an error, so
 * optional fields do not stop a parse.
 */
public abstract class BaseParser<T> {

    public abstract Object parse(Object jsonString);

    protected final int getInt(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key))
            return 0;
        return json.optInt(key, 0);
    }

    protected final String getString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key))
            return null;
        return json.optString(key, null);
    }

    /**
     * The value as text whatever its JSON type, e.g. 30 and "30" both give "30".
     */
    protected final String getValue(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key))
            return null;
        return String.valueOf(json.opt(key));
    }
}
