package com.xm.sdk.ads.common.net.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.my.sxg.core_framework.net.okhttputils.request.base.Request;
import com.my.sxg.core_framework.utils.ContextStore;
import com.xm.sdk.ads.common.bean.Ads;
import com.xm.sdk.ads.global.WSSdkAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonCallbackCtxTest {

    @Test
    public void jsonAnswerIsParsedIntoBean() throws Exception {
        String base = stubs.StubServer.start();
        List<Object[]> results = new ArrayList<>();
        JsonCallbackCtx<Ads> callback = new JsonCallbackCtx<Ads>(RuntimeEnvironment.getApplication()) {
            @Override
            public Ads parseData(String body, Class<Ads> clazz) {
                return new Gson().fromJson(body, Ads.class);
            }

            @Override
            public void handleResult(String code, String message, Object data, Object body, Object error) {
                results.add(new Object[]{code, data, error});
            }
        };
        new Request<>(base + "xm/ads.json").execute(callback);

        assertEquals(2, results.size());
        assertEquals("200", results.get(0)[0]);
        Ads ads = (Ads) results.get(0)[1];
        assertEquals("m1", ads.getMaterial().getKey());
        assertEquals(base + "xm/pic.png", ads.getMaterial().getPics().get(0).getSourceUrl());
        assertEquals(base + "xm/video.mp4", ads.getMaterial().getVideo().getUrl());
        assertEquals(3000L, ads.getExtra().getTimeout());
        assertEquals(true, ads.getStatisticsLog().isImpressionEnabled());
        // onFinish closes with an empty result
        assertEquals("", results.get(1)[0]);
        assertNull(results.get(1)[1]);
    }

    @Test
    public void serverTimeRunsOnFromStoredTime() {
        Application app = RuntimeEnvironment.getApplication();
        WSSdkAds.getInstance().init(app);
        assertEquals("", JsonCallbackCtx.getServerTime());

        app.getSharedPreferences(ContextStore.PREFS, Context.MODE_PRIVATE).edit()
                .putString("com_xm_sdk_ads_time_url_time", "1000000")
                .putString("com_xm_sdk_ads_time_url_time_real", SystemClock.elapsedRealtime() + "").commit();
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        assertEquals("1003000", JsonCallbackCtx.getServerTime());
    }
}
