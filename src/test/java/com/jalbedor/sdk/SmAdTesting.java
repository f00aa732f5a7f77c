package com.jalbedor.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubs.SmAdPart;
import stubs.StubServer;

/** What the SM SDK's tests share: the stand-in started and cleared, waiting, and its requests. */
public final class SmAdTesting {
    private SmAdTesting() {
    }

    public static void start() throws Exception {
        StubServer.start();
        SmAdPart.hits.clear();
        Utils.APP_KEY = "pub-test";
    }

    /** Idles the main looper until the condition holds (the SDK's requests run on threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** The number of requests the stand-in got that contain part. */
    public static int hits(String part) {
        int n = 0;
        synchronized (SmAdPart.hits) {
            for (String h : SmAdPart.hits)
                if (h.contains(part))
                    n++;
        }
        return n;
    }
}
