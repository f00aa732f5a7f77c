package com.lorsalix.myreader;

import android.content.Intent;
import android.os.Environment;

import com.lorsalix.myreader.Service.CommonService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * What Android does for the app and Robolectric does not: it creates the service the app binds
 * (AppMain binds CommonService at start-up), reports this machine's free disk space as the
 * device's storage, and starts the server stand-in the app's settings point at.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void start() throws Exception {
        CommonService service = Robolectric.buildService(CommonService.class).create().get();
        service.onBind(new Intent(AppMain.getInstance(), CommonService.class));
        File disk = new File(".");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (disk.getTotalSpace() / 4096),
                (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        stubs.StubServer.start();
        // Robolectric does not end the process between tests: the integrity check that a test's first
        // page starts (core.SelfUpdater: downloads, then an install prompt on the main looper) would
        // end in the next test's app. So it counts as done just now; its tests and AppStart clear this.
        com.lorsalix.myreader.core.SettingsStore.getInstance().setLong("LastLegitimacyCheckTime", System.currentTimeMillis());
    }
}
