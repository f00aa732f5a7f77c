package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braranix.hoclib.adlib.net.AdRequestSender;
import com.braranix.hoclib.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdDetailParserTest {

    @Test
    public void videoAdIsFetchedAndParsedWithItsTrackingUrls() throws Exception {
        StubServer.start();
        Config.init(RuntimeEnvironment.getApplication());
        final AtomicReference<String> body = new AtomicReference<String>();
        final CountDownLatch done = new CountDownLatch(1);
        AdRequestSender.send(Config.globalUrl + "detail", 1, new AdRequestCallback() {
            @Override
            public void onSuccess(int what, String reply, Object obj) {
                body.set(reply);
                done.countDown();
            }

            @Override
            public void onFailure(int what, int statusCode, Object obj) {
                done.countDown();
            }
        }, null);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        AdDetail ad = (AdDetail) new AdDetailParser().parse(body.get());
        String base = StubServer.BASE + "hoclib/";
        assertEquals(0, ad.code);
        assertEquals(2, ad.adType);
        assertEquals("15", ad.duration);
        assertEquals(base + "ad.png", ad.image);
        assertEquals(base + "video.mp4", ad.videoUrls.get(0));
        assertEquals(base + "track/start?adId=hoclib-placeholder-1", ad.startUrls.get(0));
        assertEquals(base + "track/firstQuartile?adId=hoclib-placeholder-1", ad.firstQuartileUrls.get(0));
        assertEquals(base + "track/complete?adId=hoclib-placeholder-1", ad.completeUrls.get(0));
        assertEquals(base + "track/close?adId=hoclib-placeholder-1", ad.closeUrls.get(0));
        assertEquals(base + "track/show?adId=hoclib-placeholder-1", ad.showUrls.get(0));
    }

    @Test
    public void anAdWithoutEventsKeepsItsOtherFields() {
        AdDetail ad = (AdDetail) new AdDetailParser().parse(
                "{\"code\":0,\"data\":{\"adId\":\"v1\",\"duration\":\"8\",\"videoUrls\":[\"u\"]}}");
        assertEquals("v1", ad.adId);
        assertEquals("8", ad.duration);
        assertEquals(1, ad.videoUrls.size());
        assertTrue(ad.startUrls.isEmpty());
        assertNull(ad.message);
    }
}
