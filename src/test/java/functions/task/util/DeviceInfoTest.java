package functions.task.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

    @Test
    public void aCrashIsSavedAndStillHandedToTheDefaultHandler() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            IllegalStateException crash = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, handedOn.size());
            String saved = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "functions/crash.txt").toPath()));
            assertTrue(saved, saved.contains("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
