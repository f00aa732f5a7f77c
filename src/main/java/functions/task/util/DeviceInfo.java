package functions.task.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import functions.task.bean.AndroidSystemInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

@SuppressLint({"HardwareIds"})
public class DeviceInfo {
    private static Application application;
    private static DeviceInfo instance = null;
    private AndroidSystemInfo systemInfo;

    private DeviceInfo(Application app) {
        application = app;
        try {
            this.systemInfo = new AndroidSystemInfo();
            this.systemInfo.setOoo0o0oo0(getPackageName());
            this.systemInfo.setOoo0o0oo("");
            this.systemInfo.setO000ooo00o(String.valueOf(25));
            this.systemInfo.setO00000ooo0(getModel());
            this.systemInfo.setO0oooo00oo(getAndroidId());
            this.systemInfo.setO0o0o0o00oo(getSerialNumber());
            this.systemInfo.setOooo0o0o(getBrand());
            this.systemInfo.setO0oo0oo0oo0(getMac(app));
            this.systemInfo.setOoo00oo0oo0(getSdkVersion());
            this.systemInfo.setOo000oo00oo(getSubscriberId());
            this.systemInfo.setOoo0o000ooo00(getDeviceId());
            this.systemInfo.setO000ooo00oo(getVersionCode());
            this.systemInfo.setO0o0oo00oo00(System.getProperty("http.agent"));
            this.systemInfo.setO000oooo000oo00oo(getSystemSettingString());
            this.systemInfo.setO0o000ooo0oo0(RomUtils.getRomName() + RomUtils.getRomVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DeviceInfo getInstance(Application app) {
        if (instance == null) {
            instance = new DeviceInfo(app);
        }
        return instance;
    }

    public static String getAndroidId() {
        return "" + Settings.Secure.getString(application.getContentResolver(), "android_id");
    }

    // Picks the MAC address source depending on the API level
    public static String getMac(Context context) {
        String mac = "";
        try {
            if (Build.VERSION.SDK_INT < 23) {
                mac = getWifiMac();
            } else {
                if (Build.VERSION.SDK_INT < 24) {
                    mac = getWlanMacAddress(context);
                } else {
                    if (!TextUtils.isEmpty(getMacByInetAddress())) {
                        mac = getMacByInetAddress();
                    } else if (!TextUtils.isEmpty(getMacFromInterfaces())) {
                        mac = getMacFromInterfaces();
                    } else {
                        mac = getMacFromIfconfig();
                    }
                }
            }
        } catch (Exception e) {
        }
        return mac;
    }

    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] arr = new char[4096];
        for (int cp = rd.read(arr); cp >= 0; cp = rd.read(arr)) {
            sb.append(arr, 0, cp);
        }
        return sb.toString();
    }

    private static String readFile(String file) throws IOException {
        FileReader reader = new FileReader(file);
        String ret = readAll(reader);
        reader.close();
        return ret;
    }

    // Returns the first output line that contains the given text, or null when the output ends
    private static String runCommandForLine(String command, String exclude) {
        String line = "";
        BufferedReader d;
        String ret;
        try {
            d = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(command).getInputStream()));
            ret = "";
        } catch (Exception e) {
            return line;
        }
        try {
            while (true) {
                line = d.readLine();
                if (line == null || line.contains(exclude)) {
                    return line;
                }
                ret = ret + line;
            }
        } catch (Exception e) {
            return ret;
        }
    }

    private static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        for (byte b : bytes) {
            buf.append(String.format("", new Object[]{Byte.valueOf(b)}));
        }
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

    public static String getWlanMacAddress(Context context) {
        String macSerial = "";
        try {
            if (Build.VERSION.SDK_INT < 23) {
                String address = getWifiMacAddress(context);
                if (!TextUtils.isEmpty(address)) {
                    return address;
                }
            }
            String line;
            LineNumberReader input = new LineNumberReader(new InputStreamReader(Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address").getInputStream()));
            for (line = ""; line != null; ) {
                line = input.readLine();
                if (line != null) {
                    macSerial = line.trim();
                    break;
                }
            }
        } catch (Exception e) {
        }
        if ("".equals(macSerial)) {
            try {
                macSerial = readFile("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
            } catch (Exception e2) {
            }
        }
        return macSerial;
    }

    @TargetApi(19)
    public static boolean isPostNotificationAllowed() {
        AppOpsManager appOps = (AppOpsManager) application.getSystemService("appops");
        ApplicationInfo appInfo = application.getApplicationInfo();
        String pkg = application.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        boolean allowed = false;
        try {
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            allowed = ((Integer) appOpsClass.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke(appOps, new Object[]{Integer.valueOf(((Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class)).intValue()), Integer.valueOf(uid), pkg})).intValue() == 0;
        } catch (Exception e) {
        }
        return allowed;
    }

    public static String getSerialNumber() {
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", new Class[]{String.class, String.class}).invoke(null, new Object[]{"ro.serialno", "unknown"});
        } catch (Exception e) {
            return serial;
        }
    }

    private static boolean hasWifiStatePermission(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == 0;
    }

    private static String getWifiMacAddress(Context context) {
        if (hasWifiStatePermission(context)) {
            try {
                return ((WifiManager) application.getSystemService("wifi")).getConnectionInfo().getMacAddress();
            } catch (Exception e) {
            }
        }
        return "";
    }

    public static String getWifiMac() {
        return ((WifiManager) application.getSystemService("wifi")).getConnectionInfo().getMacAddress();
    }

    public static String getMacByInetAddress() {
        String mac = "";
        try {
            InetAddress inetAddress = getLocalInetAddress();
            if (inetAddress != null) {
                byte[] macBytes = NetworkInterface.getByInetAddress(inetAddress).getHardwareAddress();
                if (macBytes != null && macBytes.length > 0) {
                    StringBuffer res1 = new StringBuffer();
                    for (int i = 0; i < macBytes.length; i++) {
                        if (i != 0) {
                            res1.append(':');
                        }
                        String str = Integer.toHexString(macBytes[i] & 255);
                        res1.append(str.length() == 1 ? "0" + str : str);
                    }
                    mac = res1.toString().toUpperCase();
                }
            }
        } catch (Exception e) {
        }
        return mac;
    }

    public static String getMacFromInterfaces() {
        Enumeration<NetworkInterface> enumeration;
        String mac = null;
        try {
            enumeration = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            enumeration = null;
        }
        if (enumeration == null) {
            return mac;
        }
        while (enumeration.hasMoreElements()) {
            try {
                mac = bytesToHex(((NetworkInterface) enumeration.nextElement()).getHardwareAddress());
                if (mac != null) {
                    return mac;
                }
            } catch (SocketException e2) {
            }
        }
        return mac;
    }

    public static String getMacFromIfconfig() {
        String ret = runCommandForLine("busybox ifconfig", "HWaddr");
        if (ret == null) {
            ret = "";
        } else if (ret.length() > 0 && ret.contains("HWaddr")) {
            ret = ret.substring(ret.indexOf("HWaddr") + 6, ret.length() - 1);
        }
        return ret;
    }

    private static String getModel() {
        return Build.MODEL;
    }

    private static String getBrand() {
        return Build.BRAND;
    }

    private static String getSdkVersion() {
        return "" + Build.VERSION.SDK_INT;
    }

    private static int getVersionCode() {
        int versionCode = 0;
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return versionCode;
        }
    }

    // First non-loopback IPv4 address of any interface
    private static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            while (en_netInterface.hasMoreElements()) {
                Enumeration<InetAddress> en_ip = en_netInterface.nextElement().getInetAddresses();
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) {
                        break;
                    }
                    ip = null;
                }
                if (ip != null) {
                    return ip;
                }
            }
        } catch (SocketException e) {
        }
        return ip;
    }

    private static String getSubscriberId() {
        String ssid = "";
        try {
            if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(application, "android.permission.READ_PHONE_STATE") == 0) {
                TelephonyManager TelephonyMgr = (TelephonyManager) application.getSystemService("phone");
                if (!(TelephonyMgr == null || TelephonyMgr.getSubscriberId() == null)) {
                    ssid = TelephonyMgr.getSubscriberId();
                }
            }
        } catch (Exception ex2) {
            ssid = "";
        }
        return ssid;
    }

    private static String getSystemSettingString() {
        return Settings.System.getString(application.getContentResolver(), "");
    }

    private static String getPackageName() {
        return application.getPackageName();
    }

    public String getDeviceId() {
        String deviceId = "";
        try {
            if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(application, "android.permission.READ_PHONE_STATE") != 0) {
                return deviceId;
            }
            TelephonyManager TelephonyMgr = (TelephonyManager) application.getSystemService("phone");
            if (!(TelephonyMgr == null || TelephonyMgr.getDeviceId() == null)) {
                deviceId = TelephonyMgr.getDeviceId();
            }
            return deviceId;
        } catch (Exception ex) {
            return deviceId;
        }
    }

    public AndroidSystemInfo getSystemInfo() {
        return this.systemInfo;
    }
}
