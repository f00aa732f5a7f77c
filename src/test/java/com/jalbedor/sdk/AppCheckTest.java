package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.SmAdPart;
import stubs.StubServer;

/**
 * The SDK's app check and API report go where the manifest setting points (the stand-in), never to
 * their fixed address; the check keeps its gate: the stand-in refuses it and no success comes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCheckTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        SmAdPart.hits.clear();
    }

    private static boolean hit(String request) {
        synchronized (SmAdPart.hits) {
            return SmAdPart.hits.contains(request);
        }
    }

    @Test
    public void appCheckIsRefusedAndTheApiReportArrives() throws Exception {
        final AtomicReference<String> answer = new AtomicReference<>();
        LogUtils.verifyApp(context, "app1", "key1", new InitCallBack() {
            public void success() {
                answer.set("success");
            }

            public void fail() {
                answer.set("fail");
            }
        });
        String check = "/smad/Enabler/app_verify <sdk_app_ req><app_id>app1</app_id><sign>"
                + LogUtils.getMD5String("app1$key1") + "</sign></sdk_app_ req>";
        for (int i = 0; i < 300 && !hit(check); i++) {
            Thread.sleep(10);
        }
        assertTrue(hit(check));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // a refusal is no success (and the SDK gives no answer for an answer other than 200)
        assertNull(answer.get());

        LogUtils.uploadApiCallData("app1", "sdk1", "key1", "api1");
        String report = null;
        synchronized (SmAdPart.hits) {
            for (String h : SmAdPart.hits)
                if (h.startsWith("/smad/Enabler/sdk_data_upld <sdk_data_upld_req><app_id>app1</app_id><sdk_id>sdk1</sdk_id>"))
                    report = h;
        }
        assertTrue(report.contains("<api_id>api1</api_id>"));
        assertEquals(2, SmAdPart.hits.size());
    }
}
