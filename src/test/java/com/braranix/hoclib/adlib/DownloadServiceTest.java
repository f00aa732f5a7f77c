package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.braranix.hoclib.adlib.utils.AdPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Test
    public void startDownloadsTheAdsFileIntoTheSdkDirectoryAndStops() throws Exception {
        StubServer.start();
        // AppMain binds its CommonService at start-up: not this test's service.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        File saved = new File(AdPaths.dirPath, "ad.png");
        saved.delete();
        Bundle bundle = new Bundle();
        bundle.putString(AdKeys.KEY_URL, StubServer.BASE + "hoclib/ad.png");
        bundle.putString(AdKeys.EXTRA_AD_ID, "a1");
        DownloadService.start(RuntimeEnvironment.getApplication(), "b", bundle);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++)
            Thread.sleep(10);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/hoclib/ad.png").toPath()), Files.readAllBytes(saved.toPath()));
    }
}
