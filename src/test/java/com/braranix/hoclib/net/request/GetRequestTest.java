package com.braranix.hoclib.net.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braranix.hoclib.adlib.utils.AdPaths;
import com.braranix.hoclib.net.client.RequestExecutor;
import com.braranix.hoclib.net.client.ResponseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GetRequestTest {

    @Test
    public void getSavesTheImageAsFocPngInTheSdkDirectory() throws Exception {
        StubServer.start();
        File saved = new File(AdPaths.dirPath, "foc.png");
        saved.delete();
        final AtomicReference<Response> result = new AtomicReference<Response>();
        final CountDownLatch done = new CountDownLatch(1);
        GetRequest request = new GetRequest(new ResponseCallback<Response>() {
            @Override
            public void onResponse(Response response) {
                result.set(response);
                done.countDown();
            }
        }).setBaseUrl(StubServer.BASE + "hoclib/").setPath("ad.png");
        RequestExecutor.getInstance().enqueue(request);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(200, result.get().statusCode);
        assertEquals("success", result.get().body);
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/hoclib/ad.png").toPath()), Files.readAllBytes(saved.toPath()));
    }
}
