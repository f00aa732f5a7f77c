package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorsalix.myreader.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.SmAdPart;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RequestGeneralAdTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        SmAdPart.hits.clear();
    }

    /** Waits on the main looper until the callback got an answer. */
    private static void await(AtomicReference<?> answer) throws InterruptedException {
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void requestInfoAdFetchesTheUrlListAndHandsTheAdToTheCallback() throws Exception {
        final AtomicReference<Object> answer = new AtomicReference<>();
        RequestGeneralAd.requestInfoAd(context, "slot-1", new InfoCallBack() {
            @Override
            public void success(InfoAd.InfoItem infoItem) {
                answer.set(infoItem);
            }

            @Override
            public void fail() {
                answer.set("fail");
            }
        });
        await(answer);

        InfoAd.InfoItem item = (InfoAd.InfoItem) answer.get();
        assertEquals(0, item.code);
        assertEquals(SmAdPart.PVID, item.pvid);
        assertEquals(StubServer.BASE + "smad/ad.png", item.ads.get(0).src);
        assertEquals(StubServer.BASE + "smad/landing.html", item.ads.get(0).link);
        assertTrue(SmAdPart.hits.get(0), SmAdPart.hits.get(0).startsWith("/smad/config?publisherID="));
        assertTrue(SmAdPart.hits.get(1), SmAdPart.hits.get(1).startsWith("/smad/ad/info?lid=slot-1"));
        // the list is kept with its time stamps, so the next request asks no new list
        assertNotNull(URLUtils.getURLListContent(context));
        assertEquals(600000, URLUtils.getSyncAterTimeStamp(context));
    }

    @Test
    public void aThirdPartyReplyIsFetchedFromItsUrlAndParsedTheSameWay() throws Exception {
        String ra = "{\"ResponseAction\":\"ra\",\"PVID\":\"p-ra\",\"Detail\":{\"backurl\":\"\",\"method\":\"get\","
                + "\"prms\":[{\"pname\":\"k\",\"pvalue\":\"a b\"}],\"url\":\"" + StubServer.BASE + "smad/ad/third\"}}";
        AdResponse response = new RequestGeneralAd().parse(ra, false, context);

        assertEquals("/smad/ad/third?k=a+b", SmAdPart.hits.get(0));
        assertEquals(StubServer.BASE + "smad/ad.png", response.getUrl());
        assertEquals("p-ra", response.getPVID());
        assertEquals(StubServer.BASE + "smad/report/installcomplete?pvid=" + SmAdPart.PVID, response.installcomplete.get(0));
    }

    @Test
    public void noUrlListMeansTheCallbackFails() throws Exception {
        // a config reply whose ResponseCode is not "0" gives no list, so no ad is asked for
        URLUtils.saveURLListContent("{\"ResponseCode\":\"1\"}", context);
        URLUtils.saveNotificationRequestTimeStamp(System.currentTimeMillis(), context);
        final AtomicReference<Object> answer = new AtomicReference<>();
        RequestGeneralAd.requestInfoAd(context, "slot-1", new InfoCallBack() {
            @Override
            public void success(InfoAd.InfoItem infoItem) {
                answer.set(infoItem);
            }

            @Override
            public void fail() {
                answer.set("fail");
            }
        });
        await(answer);

        assertEquals("fail", answer.get());
        assertTrue(SmAdPart.hits.isEmpty());
        assertNull(new RequestGeneralAd().parse("not json", false, context));
    }
}
