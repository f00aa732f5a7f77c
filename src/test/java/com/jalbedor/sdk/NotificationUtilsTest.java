package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** NotificationUtils: the list of packages to check, the APK in the download folder, the request interval. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void checkedPackagesKeepTheLastTenOnceEach() {
        for (int i = 0; i < 11; i++) NotificationUtils.saveCheckPkgList("com.example.p" + i, context);
        NotificationUtils.saveCheckPkgList("com.example.p10", context);
        String[] list = NotificationUtils.getCheckPkgList(NotificationUtils.getCheckPkgListString(context));
        assertEquals(10, list.length);
        assertEquals("com.example.p1", list[0]);
        assertEquals("com.example.p10", list[9]);

        NotificationUtils.removeInstalledPkgName("com.example.p5", context);
        assertFalse(NotificationUtils.getCheckPkgListString(context).contains("com.example.p5"));
    }

    @Test
    public void apkInTheDownloadFolderIsFoundAndRemoved() throws Exception {
        assertFalse(NotificationUtils.isHavePkgInSD("com.example.game", context));
        assertTrue(new File(Utils.getDownloadFolder(context, true) + "com.example.game").createNewFile());
        assertTrue(NotificationUtils.isHavePkgInSD("com.example.game", context));
        NotificationUtils.removePkgInSD("com.example.game", context);
        assertFalse(NotificationUtils.isHavePkgInSD("com.example.game", context));
    }

    @Test
    public void requestIsDueOnceTheSyncIntervalHasPassed() {
        NotificationUtils.saveNotificationRequestTimeStamp(1000000, context);
        NotificationUtils.saveSyncAterTimeStamp(5000, context);
        assertFalse(NotificationUtils.checkShouldRequestNotification(context, 1004999));
        assertTrue(NotificationUtils.checkShouldRequestNotification(context, 1005000));
    }
}
