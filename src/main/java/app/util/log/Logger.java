/*
 * Wraps android.util.Log behind a global tag "Sdk", with an optional suffix naming the calling
 * class. debugEnabled starts false, and while it is false every call returns at once. Both public
 * entry points log a throwable with an empty message at error or warn priority.
 */
package app.util.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * 调试日志工具类
 */
public class Logger {

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static String getTag() {
        return tag;
    }

    public static boolean isClassTagEnabled() {
        return classTagEnabled;
    }

    /**
     * Passes a null format, so the message is empty and only the throwable's stack trace is
     * logged.
     */
    public static void logError(Throwable e) {
        log(Log.ERROR, (Throwable) e, (String) null);
    }

    public static void logWarning(Throwable e) {
        log(Log.WARN, e, null);
    }

    private static String tag = "Sdk";
    private static boolean debugEnabled = false;
    private static boolean classTagEnabled = false;

    private static void log(int priority, Throwable e, String format, Object... args) {
        if (!isDebugEnabled()) {
            return;
        }
        try {
            String msg = "";

            // The format is applied only when non-empty, so a null format never reaches
            // String.format.
            if (!TextUtils.isEmpty(format)) {
                format = String.format(Locale.getDefault(), format, args);
            }

            if (!TextUtils.isEmpty(format)) {
                msg += format;
            }

            // A local copy, so the class suffix is never added to the static tag and does not pile
            // up across calls.
            String tag = getTag();

            if (isClassTagEnabled()) {
                // Depth 4 counts the frames for a call that comes in through logError or
                // logWarning and then log. For example, a call from app.net.http.HttpExecutor
                // gives the tag "Sdk_HttpExecutor".
                StackTraceElement element = Thread.currentThread().getStackTrace()[4];
                String name = element.getClassName();
                tag += "_" + name.substring(name.lastIndexOf(".") + 1);
            }

            if (e == null) {
                switch (priority) {
                    case Log.ERROR:
                        Log.e(tag, msg);
                        break;

                    case Log.WARN:
                        Log.w(tag, msg);
                        break;

                    case Log.INFO:
                        Log.i(tag, msg);
                        break;

                    case Log.DEBUG:
                        Log.d(tag, msg);
                        break;

                    // Any priority not listed falls through to verbose.
                    case Log.VERBOSE:
                    default:
                        Log.v(tag, msg);
                        break;
                }
            } else {
                switch (priority) {
                    case Log.ERROR:
                        Log.e(tag, msg, e);
                        break;

                    case Log.WARN:
                        Log.w(tag, msg, e);
                        break;

                    case Log.INFO:
                        Log.i(tag, msg, e);
                        break;

                    case Log.DEBUG:
                        Log.d(tag, msg, e);
                        break;

                    case Log.VERBOSE:
                    default:
                        Log.v(tag, msg, e);
                        break;
                }
            }
        } catch (Throwable t) {
            // Errors raised while logging go to standard error and never reach the caller.
            t.printStackTrace();
        }
    }
}
