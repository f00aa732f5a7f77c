/*
 * Records uncaught exceptions as text dump files. Creating a CrashHandler stamps the start time,
 * remembers the previous default handler and installs itself. uncaughtException then logs an
 * analytics event, calls recordException, hands the crash to the previous handler and exits.
 * recordException turns the stack trace into a string, keeps a per-minute counter for one
 * missing-class message in SettingsStore, and passes the text to saveCrashDump. saveCrashDump
 * picks the Java or native folder and calls writeDumpFile, which puts a header of device and build
 * details in front of the text.
 */
package com.lorsalix.myreader.core;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private static final String         externalRoot            = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    private static final String         crashDumpDir            = AppCommon.appRootDir + "CrashDump/";
    private static final String         nativeCrashDumpDir      = AppCommon.appRootDir + "NativeCrashDump/";

    private static       int            appVersion              = AppCommon.buildNumber;
    private static       boolean        betaMode                = AppCommon.verboseLogging;
    /**
     * Set by the constructor; writeDumpFile subtracts it from the current time, so run time only
     * means something once a CrashHandler exists.
     */
    private static       long           startTime;

    private Thread.UncaughtExceptionHandler defaultHandler = null;

    public CrashHandler()
    {
        startTime = System.currentTimeMillis();

        // The previous handler must be read before the call below replaces it, so
        // uncaughtException can still pass each crash on after the dump.
        this.defaultHandler = PriorityThread.getDefaultUncaughtExceptionHandler();
        PriorityThread.setDefaultUncaughtExceptionHandler(this);
    }

    public static void onCrashExit()
    {

    }

    private static void writeDumpFile(String file, String content)
    {
        try
        {
            content = content.replaceAll("\n", "\r\n");
            // Elapsed milliseconds are split into parts: 3,725,123 ms gives 1 h, 2 min, 5 s and
            // 123 ms, formatted as 01:02:05.123. Hours do not wrap, so they can pass 24.
            long    msec = (System.currentTimeMillis() - startTime) % 1000;
            long    sec = (System.currentTimeMillis() - startTime) / 1000 % 60;
            long    min = (System.currentTimeMillis() - startTime) / 1000 / 60 % 60;
            long    hrs = (System.currentTimeMillis() - startTime) / 1000 / 3600;
            String  baseInfo = String.format(Locale.ENGLISH,
                "BASE_INFO" + (AppCommon.debugBuild ? "(BetaTestVer)" : "") + "\r\n" +
                "\tAndroid:%s(model:%s)(API lv:%d)\r\n" +
                "\tLauncherName:%s\r\n" +
                "\tDeviceID:%s\r\n" +
                "\tVer:%d (DC:%d, RC:%d)\r\n" +
                "\tRunTime:%s\r\n" +
                "\tTime:%s\r\n" +
                "\r\n" + "%s",
                Build.VERSION.RELEASE, Build.MODEL, Build.VERSION.SDK_INT,
                AppCommon.getDefaultLauncherPackage(AppMain.getInstance()),
                AppMain.getInstance().getDeviceUuid() == null ? "null" : AppMain.getInstance().getDeviceUuid().toString(),
                AppCommon.buildNumber, AppCommon.variantIndex, AppCommon.buildVariant,
                AppHelper.currentTimeString(),
                String.format("%02d:%02d:%02d.%03d", hrs, min, sec, msec),
                content);
            byte[] data = baseInfo.getBytes("UTF-8");

            // Mode "rw" creates the file but does not truncate it, and writing starts at offset 0;
            // saveCrashDump deletes last.txt first so no tail of an older, longer dump survives.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try
            {
                // These three bytes are the UTF-8 byte order mark, written ahead of the UTF-8
                // text.
                raf.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
                raf.write(data);
            }
            finally
            {
                raf.close();
            }
        }
        catch(Exception e)
        {
            // Any failure, such as a missing directory, is only logged, and the crash path goes on
            // without a dump.
            Log.e("CrashHandlerException", "Can't write crash dump file");
        }
    }

    public static boolean recordException(Throwable ex)
    {
        // A null throwable writes nothing and returns false; any other input that gets through
        // returns true.
        if(ex==null)
            return false;

        ByteArrayOutputStream   baostream   = null;
        PrintStream             psstream    = null;
        try
        {
            baostream = new ByteArrayOutputStream();
            psstream = new PrintStream(baostream);
            ex.printStackTrace(psstream);
            String content = new String(baostream.toByteArray());

            // For this one message a counter is stored as "year;month;day;hour;minute;count", with
            // the month taken from Calendar.MONTH and so counted from 0.
            if(content.contains("Didn't find class \"com.iflytek.voiceads.request.IFLYBrowser\""))
            {
                SettingsStore pf = SettingsStore.getInstance();
                String  val = pf.getString("Logic.ClassNotFoundEx.IFlyTek.Info", "");
                int     year = 0, month = 0, day = 0, hour = 0, min = 0, cnt = 0;
                if(!TextUtils.isEmpty(val))
                {
                    String vals[] = val.split(";");
                    year    = Integer.parseInt(vals[0]);
                    month   = Integer.parseInt(vals[1]);
                    day     = Integer.parseInt(vals[2]);
                    hour    = Integer.parseInt(vals[3]);
                    min     = Integer.parseInt(vals[4]);
                    cnt     = Integer.parseInt(vals[5]);
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(System.currentTimeMillis()));

                int cyear = calendar.get(Calendar.YEAR);
                int cmonth = calendar.get(Calendar.MONTH);
                int cday = calendar.get(Calendar.DAY_OF_MONTH);
                int chour = calendar.get(Calendar.HOUR_OF_DAY);
                int cmin = calendar.get(Calendar.MINUTE);

                // The count rises only when the stored time equals the current minute, so two
                // crashes in one minute take it from n to n+1. A crash in a later minute stores
                // the new minute and leaves the count as it was.
                if(year == cyear && month == cmonth && day == cday && hour == chour && min == cmin)
                    cnt++;
                pf.setString("Logic.ClassNotFoundEx.IFlyTek.Info", String.format("%d;%d;%d;%d;%d;%d", cyear, cmonth, cday, chour, cmin, cnt));
            }

            Log.e("CrashHandler", content);
            saveCrashDump(content, false);
        }
        finally
        {
            if(baostream != null)
                try{ baostream.close(); }catch(Exception e){}
            if(psstream != null)
                try{ psstream.close(); }catch(Exception e){}
        }

        if(AppCommon.variantIndex != 0)
            CrashHandler.onCrashExit();
        return true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        Analytics.getInstance().record("App.Crash");

        // The dump is written before the previous handler runs, so it is on disk first; exitApp(1)
        // ends the process if that handler returns.
        recordException(ex);

        // 系统自己处理
        this.defaultHandler.uncaughtException(thread, ex);

        AppHelper.exitApp(1);
    }

    public static void saveCrashDump(String content, boolean nativeCrash)
    {
        File dir;
        String filename = null;
        String lastfile = null;
        if(nativeCrash == false)
        {
            dir = new File(crashDumpDir);
            // Names look like "v<build>_<uuid>.txt", or "tv..." on debug builds, and native dumps
            // add "_native_"; the random UUID keeps each kept dump distinct.
            filename = String.format(Locale.ENGLISH, "%s%s%d_%s.txt", crashDumpDir, AppCommon.debugBuild ? "tv" : "v", appVersion, UUID.randomUUID().toString());
            lastfile = crashDumpDir + "last.txt";
        }
        else
        {
            dir = new File(nativeCrashDumpDir);
            filename = String.format(Locale.ENGLISH, "%s%s%d_native_%s.txt", nativeCrashDumpDir, AppCommon.debugBuild ? "tv" : "v", appVersion, UUID.randomUUID().toString());
            lastfile = nativeCrashDumpDir + "last.txt";
        }
        // Nothing is written when the folder neither exists nor can be made. A uniquely named copy
        // is kept only in debug mode or on debug builds, while last.txt is rewritten on every
        // call.
        if(dir.exists() || dir.mkdirs())
        {
            if(AppCommon.debugMode || AppCommon.debugBuild)
                CrashHandler.writeDumpFile(filename, content);

            File f = new File(lastfile);
            if(f.exists())
                f.delete();
            CrashHandler.writeDumpFile(lastfile, content);
        }
    }
}
