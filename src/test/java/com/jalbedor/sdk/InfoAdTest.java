package com.jalbedor.sdk;

import static com.jalbedor.sdk.SmAdTesting.await;
import static com.jalbedor.sdk.SmAdTesting.hits;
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

import stubs.StubServer;

/** RequestGeneralAd/RequestAd: the URL list, then an ad, handed to the callback. */
@RunWith(RobolectricTestRunner.class)
public class InfoAdTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicReference<Object> answer = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        SmAdTesting.start();
    }

    /** Loads one ad; the answer is the item, or "fail"; checks it came on the main thread. */
    private Object load(String lid) throws Exception {
        answer.set(null);
        new InfoAd(context, lid).loadAd(new InfoCallBack() {
            public void success(InfoAd.InfoItem infoItem) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                answer.set(infoItem);
            }

            public void fail() {
                answer.set("fail");
            }
        });
        await(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void infoAdComesThroughTheUrlListToTheCallback() throws Exception {
        InfoAd.InfoItem item = (InfoAd.InfoItem) load("slot1");
        assertEquals(0, item.code);
        assertEquals("smad-pv-info", item.pvid);
        assertEquals(StubServer.BASE + "smad/ad.png", item.ads.get(0).src);
        assertEquals(StubServer.BASE + "smad/landing.html", item.ads.get(0).link);
        assertEquals("InApp", item.ads.get(0).clickType);
        assertEquals(1, hits("/smad/config?publisherID=pub-test"));
        assertEquals(1, hits("/smad/adreq?type=info&lid=slot1&publisherID=pub-test"));

        // the URL list is kept for its syncafter: a second ad asks for the ad alone
        load("slot1");
        assertEquals(1, hits("/smad/config"));
        assertEquals(2, hits("/smad/adreq"));
    }

    @Test
    public void thirdPartyAnswerIsFollowedToTheAd() throws Exception {
        InfoAd.InfoItem item = (InfoAd.InfoItem) load("ra");
        assertEquals(0, item.code);
        assertEquals("smad-pv-ra", item.pvid);
        assertEquals(StubServer.BASE + "smad/ad.png", item.ads.get(0).src);
        assertEquals(1, hits("lid=ra-served"));
    }

    @Test
    public void noUrlListMeansFail() throws Exception {
        Utils.APP_KEY = null;
        assertEquals("fail", load("slot1"));
        assertEquals(0, hits("/smad/adreq"));
        assertNull(URLUtils.getURLListContent(context));
    }

    @Test
    public void appCheckIsRefusedByTheStandIn() throws Exception {
        LogUtils.verifyApp(context, "app1", "key1", new InitCallBack() {
            public void success() {
                answer.set("success");
            }

            public void fail() {
                answer.set("fail");
            }
        });
        String check = "POST /smad/Enabler/app_verify <sdk_app_ req><app_id>app1</app_id><sign>"
                + LogUtils.getMD5String("app1$key1") + "</sign>";
        await(() -> hits(check) == 1);
        // a refusal (not 200) is no success; the SDK gives no answer for it
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(answer.get());
    }
}
