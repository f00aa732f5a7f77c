package functions.task.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void collectsTheDeviceWhereThePlatformRefusesIds() {
        Application app = RuntimeEnvironment.getApplication();
        // With the grant the phone ids are asked for, and the platform refuses them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String json = new Gson().toJson(DeviceInfo.getInstance(app).getSystemInfo());
        assertTrue(json, json.contains("\"ooo0o0oo0\":\"" + app.getPackageName() + "\""));
        assertTrue(json, json.contains("\"o00000ooo0\":\"" + Build.MODEL + "\""));
        assertTrue(json, json.contains("\"ooo00oo0oo0\":\"" + Build.VERSION.SDK_INT + "\""));
        assertTrue(json, json.contains("\"o0o000ooo0oo0\":\"" + Build.MANUFACTURER));
    }
}
