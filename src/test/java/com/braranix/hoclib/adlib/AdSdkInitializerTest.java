package com.braranix.hoclib.adlib;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.braranix.hoclib.PManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdSdkInitializerTest {

    @Test
    public void withoutTheAttachStepInitCollectsNoDeviceData() {
        Context context = RuntimeEnvironment.getApplication();
        PManager.getInstance().onCreate(context);
        AdSdkInitializer.getInstance().init(context);
        assertTrue(PManager.isCreateInited);
        assertNull(DeviceInfo.params);
    }
}
