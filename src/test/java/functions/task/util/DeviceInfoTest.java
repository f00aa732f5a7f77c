package functions.task.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.telephony.TelephonyManager;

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
        // The app holds the grant, so the phone ids are asked for; the platform refuses them, as
        // Android 10 and later do for apps without the privileged permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        String json = new Gson().toJson(DeviceInfo.getInstance(app).getSystemInfo());
        assertTrue(json, json.contains("\"ooo0o0oo0\":\"" + app.getPackageName() + "\""));
        assertTrue(json, json.contains("\"o00000ooo0\":\"" + Build.MODEL + "\""));
        assertTrue(json, json.contains("\"ooo00oo0oo0\":\"" + Build.VERSION.SDK_INT + "\""));
        assertTrue(json, json.contains("\"o0o000ooo0oo0\":\"" + Build.MANUFACTURER));
        assertTrue(json, json.contains("\"o0o0o0o00oo\":\"")); // the serial number
    }
}
