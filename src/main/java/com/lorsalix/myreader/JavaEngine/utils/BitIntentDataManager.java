package com.lorsalix.myreader.JavaEngine.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands large objects from one Activity to the next: the sender puts the object under a key and
 * puts only the key in the Intent ("dataKey"); the receiver gets the object by that key.
 * Kept in memory only; the reader (ActBookRead) removes its entry when it finishes.
 */
public class BitIntentDataManager {
    private static final BitIntentDataManager instance = new BitIntentDataManager();
    private final Map<String, Object> bigData = new HashMap<>();

    public static BitIntentDataManager getInstance() {
        return instance;
    }

    private BitIntentDataManager() {
    }

    public synchronized Object getData(String key) {
        return bigData.get(key);
    }

    public synchronized void removeData(String key) {
        bigData.remove(key);
    }

    public synchronized void putData(String key, Object data) {
        bigData.put(key, data);
    }
}
