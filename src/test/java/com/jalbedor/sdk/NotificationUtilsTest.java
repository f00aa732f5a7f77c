package com.jalbedor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lorsalix.myreader.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    @Test
    public void theCheckedPackagesKeepTheLastTenAndAnInstalledOneLeavesTheList() {
        for (int i = 0; i < 11; i++) {
            NotificationUtils.saveCheckPkgList("com.example.p" + i, context);
        }
        NotificationUtils.saveCheckPkgList("com.example.p10", context);
        String[] list = NotificationUtils.getCheckPkgList(NotificationUtils.getCheckPkgListString(context));
        assertEquals(10, list.length);
        assertEquals("com.example.p1", list[0]);
        assertEquals("com.example.p10", list[9]);

        NotificationUtils.removeInstalledPkgName("com.example.p5", context);
        assertFalse(NotificationUtils.getCheckPkgListString(context).contains("com.example.p5"));
        assertEquals(9, NotificationUtils.getCheckPkgList(NotificationUtils.getCheckPkgListString(context)).length);
    }

    @Test
    public void theNextRequestIsDueOnlyOnceSyncAfterHasPassed() {
        long now = System.currentTimeMillis();
        assertTrue(NotificationUtils.checkShouldRequestNotification(context, now));
        NotificationUtils.saveNotificationRequestTimeStamp(now, context);
        NotificationUtils.saveSyncAterTimeStamp(5000, context);
        assertFalse(NotificationUtils.checkShouldRequestNotification(context, now + 4999));
        assertTrue(NotificationUtils.checkShouldRequestNotification(context, now + 5000));
    }

    @Test
    public void aDownloadedApkIsFoundInTheDownloadFolderUntilRemoved() throws Exception {
        File apk = new File(Utils.getDownloadFolder(context, true) + "com.example.game");
        assertFalse(NotificationUtils.isHavePkgInSD("com.example.game", context));
        assertTrue(apk.createNewFile());
        assertTrue(NotificationUtils.isHavePkgInSD("com.example.game", context));
        NotificationUtils.removePkgInSD("com.example.game", context);
        assertFalse(apk.exists());
    }
}
