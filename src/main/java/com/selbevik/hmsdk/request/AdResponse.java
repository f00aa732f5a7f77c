package com.selbevik.hmsdk.request;

import com.selbevik.hmsdk.entity.AdData;

/**
 * Receives the parsed answer of an ad or click request (HmUtils.parseAdData, parseClickData).
 * data is null when error is true.
 */
public interface AdResponse {
    void onResponse(boolean error, int errorCode, String errorMessage, int extra, AdData data);
}
