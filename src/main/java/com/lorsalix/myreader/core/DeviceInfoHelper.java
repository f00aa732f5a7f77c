/*
 * Collects device facts: screen size, OS and model strings, CPU name, core count and top
 * frequency, and external storage sizes. The screen sides are static fields that stay 0 until an
 * instance calls loadDisplayMetrics; after that the static getters return them. CPU values are
 * read from /proc, from /sys or through a cat process on first use, then written to SettingsStore.
 * Later calls return the stored value without reading those sources. A stored empty string or 0
 * counts as not cached.
 */
package com.lorsalix.myreader.core;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceInfoHelper
{
    private static      int         shortSide                   = 0;           // 将尺寸解释为正常模式下的尺寸
    private static      int         longSide                    = 0;           // 将尺寸解释为正常模式下的尺寸

    public void loadDisplayMetrics()
    {
        //获取屏幕尺寸
        Resources res   = AppMain.getInstance().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Taking min and max makes the result the same in either orientation: 1080x1920 and
        // 1920x1080 both give 1080 and 1920.
        shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        longSide = Math.max(dm.widthPixels, dm.heightPixels);
    }

    public void reset()
    {

    }

    public static int getShortSide() { return shortSide; }
    public static int getLongSide() { return longSide; }
    public static String getOsVersion() { return Build.VERSION.RELEASE; }
    public static String getManufacturer() { return Build.MANUFACTURER; }
    public static String getModel() { return Build.MODEL; }

    public static String[] getCpuManufacturer()
    {
        // Element 0 holds the chip name and element 1 the version part; both stay null when no
        // Hardware line exists, and nothing is cached then.
        String[] cpuinfo = new String[2];

        String name = SettingsStore.getInstance().getString("CpuManufacturerName", "");
        String nameex = SettingsStore.getInstance().getString("CpuManufacturerVersion", "");
        if(!TextUtils.isEmpty(name))
        {
            cpuinfo[0] = name;
            cpuinfo[1] = nameex;
            return cpuinfo;
        }

        try
        {

            FileReader          fr      = new FileReader("/proc/cpuinfo");
            BufferedReader      br      = new BufferedReader(fr);
            String              line;
            // 查找以Hardware开头的行
            do
            {
                line = br.readLine();
                if(line == null)
                {
                    br.close();
                    return cpuinfo;
                }
            }
            while(!line.startsWith("Hardware"));
            br.close();

            // The split depends on "MSM" and "(". For "Hardware : ABC MSM8960 (x)", part 0 runs
            // from after the colon through "MSM" (" ABC MSM") and part 1 from there up to "("
            // ("8960 "). Without "MSM" the line splits at "(" instead, and with neither, part 0 is
            // everything after the colon. Spaces are kept.
            int     si   = line.indexOf(":");
            int     ei   = line.indexOf("MSM");
            int     eexi = line.indexOf("(");
            if(ei < 0)
            {
                if(eexi > 0)
                {
                    cpuinfo[0] = line.substring(si+1, eexi);
                    cpuinfo[1] = line.substring(eexi);
                }
                else
                {
                    cpuinfo[0] = line.substring(si+1);
                    cpuinfo[1] = "";
                }
            }
            else
            {
                cpuinfo[0] = line.substring(si+1, ei+3);
                // When "(" is missing or comes before "MSM", part 1 takes the whole rest of the
                // line after "MSM".
                if(ei < eexi)
                    cpuinfo[1] = line.substring(ei+3, eexi);
                else
                    cpuinfo[1] = line.substring(ei+3);
            }

            SettingsStore.getInstance().setString("CpuManufacturerName", cpuinfo[0]);
            SettingsStore.getInstance().setString("CpuManufacturerVersion", cpuinfo[1]);
        }
        catch(IOException e)
        {
            Log.e("MyReader.Exception", "DeviceInfoHelper::getCpuManufacturer()");
        }

        return cpuinfo;
    }

    public static int getCpuCoresNum()
    {
        // A stored 0 means unknown, so a scan that finds no cpuN entries stores 0 and runs again
        // on the next call.
        int cores = SettingsStore.getInstance().getInt("CpuCoresNum", 0);
        if(cores != 0)
            return cores;

        try
        {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            if(dir.exists() && dir.isDirectory())
            {
                //Filter to only list the devices we care about
                File[] files = dir.listFiles(new FileFilter()
                {
                    // Only names made of "cpu" and digits count: cpu0 to cpu7 give 8, while
                    // entries such as cpufreq or cpuidle are left out.
                    public boolean accept(File pathname)
                    {
                        // 通过pathname过滤到不关心的子目录
                        return (Pattern.matches("cpu[0-9]+", pathname.getName()));
                    }
                });
                SettingsStore.getInstance().setInt("CpuCoresNum", files.length);
                return files.length;
            }
            else
            {
                // A missing directory, or any exception such as a null listing, falls back to one
                // core and caches nothing.
                return 1;
            }
        }
        catch(Exception e)
        {
            Log.e("MyReader.Exception", "DeviceInfoHelper::getCpuCoresNum()");
            return 1;
        }
    }

    public static int getMaxCpuFreq()
    {
        int maxFreq = SettingsStore.getInstance().getInt("MaxCpuFreq", 0);
        if(maxFreq != 0)
            return maxFreq;

        try
        {
            ProcessBuilder      cmd = new ProcessBuilder(new String[] {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"});
            Process             process = cmd.start();
            InputStream         in = process.getInputStream();
            // Output is read in 24-byte pieces and joined, then trimmed and parsed; the cpufreq
            // value is in kHz.
            byte[]              re = new byte[24];
            String newVal = "";
            int                 n;
            while((n = in.read(re)) != -1)
                newVal += new String(re, 0, n);
            in.close();
            try
            {
                maxFreq = Integer.parseInt(newVal.trim());
            }
            catch(Exception e)
            {
                // A value that can't be parsed is stored as 0, so the next call retries, and this
                // call returns the 2048000 fallback.
                maxFreq = 0;
                e.printStackTrace();
            }
            SettingsStore.getInstance().setInt("MaxCpuFreq", maxFreq);
        }
        catch(IOException e)
        {
            Log.e("MyReader.Exception", "DeviceInfoHelper::getMaxCpuFreq()");
        }

        // The fallback also covers an IOException when the process can't start, in which case
        // nothing is stored.
        return  maxFreq != 0? maxFreq : 2048000;
    }

    public static long[] getStorageSpace()
    {
        // Index 0 holds the total and index 1 the available bytes of external storage; both stay 0
        // when it is not mounted.
        long[] info = new long[2];

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize, blockCount, availCount;
            // The long StatFs methods need API 18; older releases use the int ones, whose results
            // are held in longs before multiplying. 4096-byte blocks × 1,000,000 blocks give
            // 4,096,000,000 bytes.
            if(Build.VERSION.SDK_INT >= 18)
            {
                blockSize = stat.getBlockSizeLong();
                blockCount = stat.getBlockCountLong();
                availCount = stat.getAvailableBlocksLong();
            }
            else
            {
                blockSize = stat.getBlockSize();
                blockCount = stat.getBlockCount();
                availCount = stat.getAvailableBlocks();
            }
            info[0] = blockCount * blockSize;
            info[1] = availCount * blockSize;
        }

        return info;
    }

    public static String formatSize(long size)
    {
        // formatFileSize must return a plain number for parseFloat. The value is rounded up, so
        // 1.2 becomes 2, followed with no space by the unit from getSizeUnit.
        float fValue = Float.parseFloat(AppCommon.formatFileSize(size, false));
        int iValue = (int)Math.ceil(fValue);
        String sSize = String.format(Locale.ENGLISH, "%1$d%2$s", iValue, AppCommon.getSizeUnit(size));
        return sSize;
    }
}
