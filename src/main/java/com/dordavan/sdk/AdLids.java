/*
 * Holds an app id and a map from integer ad type to an id string, serialized together as one
 * object.
 */
package com.dordavan.sdk;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AdLids implements Serializable {
    private String smAppId;
    private Map<Integer, String> mapOid;

    @SuppressLint("UseSparseArrays")
    public AdLids() {
        if (mapOid == null)
            mapOid = new HashMap<Integer, String>();
    }

    String getLid(int adType) {
        try {
            // An ad type that was never stored gives null, the same value as the fallback below.
            return mapOid.get(adType);
        } catch (Exception ex) {
        }
        return null;
    }

    public String getSmAppId() {
        return smAppId;
    }

    void putLid(int adType, String adId) {
        try {
            // Putting the same ad type again replaces its previous id.
            mapOid.put(adType, adId);
        } catch (Exception ex) {
        }
    }

    public void setSmAppId(String smAppId) {
        this.smAppId = smAppId;
    }
}
