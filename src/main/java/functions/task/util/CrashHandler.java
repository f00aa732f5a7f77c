package functions.task.util;

import android.content.Context;
import android.os.Build;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private Map<String, String> infos = new HashMap();
    private String className = getClass().getSimpleName();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        CrashHandler crashHandler;
        synchronized (CrashHandler.class) {
            if (instance == null) {
                instance = new CrashHandler();
            }
            crashHandler = instance;
        }
        return crashHandler;
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        saveCrashInfo(ex);
        return true;
    }

    /**
     * The device lines that head a crash report.
     */
    private static String getAppInfo() {
        return "brand=" + Build.BRAND
                + "\nmodel=" + Build.MODEL
                + "\nrelease=" + Build.VERSION.RELEASE
                + "\nsdk=" + Build.VERSION.SDK_INT
                + "\nrom=" + RomUtils.getRomName() + RomUtils.getRomVersion();
    }

    private String saveCrashInfo(Throwable ex) {
        Throwable cause;
        StringBuffer sb = new StringBuffer();
        sb.append("" + getAppInfo() + "\n");
        for (Map.Entry<String, String> entry : this.infos.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        for (cause = ex.getCause(); cause != null; cause = cause.getCause()) {
            cause.printStackTrace(printWriter);
        }
        printWriter.close();
        sb.append(stringWriter.toString());
        String path;
        try {
            if (FileUtils.createFile(FileUtils.getFilePath("crash.txt"))) {
                FileOutputStream fos = new FileOutputStream(FileUtils.getFilePath("crash.txt"));
                try {
                    fos.write(sb.toString().getBytes());
                } finally {
                    fos.close();
                }
            }
            path = FileUtils.getFilePath("crash.txt");
        } catch (Exception e) {
            e.printStackTrace();
            path = "";
        }
        return path;
    }

    public void init(Context context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The crash is saved, and the default handler still ends the process
        handleException(ex);
        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, ex);
        }
    }
}
