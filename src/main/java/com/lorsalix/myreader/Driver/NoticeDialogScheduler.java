/*
 * Decides when to pop up reminder dialogs (a notice dialog, a share tip, a QQ group tip and a rate
 * tip) from per-day call counters and accumulated foreground time kept in SettingsStore.
 * checkShareDialogs marks the app active, opens a timing interval and advances the daily counters
 * that may raise the QQ group and rate "need show" flags. pauseActiveTimer closes the interval and
 * adds it to the stored total. checkAndShowDialogs runs at most once per 30 seconds while active,
 * folds elapsed time into the same total and schedules at most one dialog kind per call. The
 * chosen dialog is shown from a PriorityThread that first waits for a stable current activity, and
 * the static pendingDialog field stops a second such thread from starting while one runs.
 */
package com.lorsalix.myreader.Driver;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.Act.ActShareable;
import com.lorsalix.myreader.Act.ActWelcome;
import com.lorsalix.myreader.Act.ActivityEx;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * All state is static, so every activity in the process shares one scheduler.
 */
public class NoticeDialogScheduler {

    /**
     * The base accept rejects every file unless a subclass overrides it.
     */
    public static abstract class FileFilter2
    {
        public boolean accept(File pathname) {
            return false;
        }
    }

    public  static FileFilter2                      fileFilter      = null;
    /**
     * True between checkShareDialogs and pauseActiveTimer; checkAndShowDialogs does nothing while
     * it is false.
     */
    private static AtomicBoolean                    active          = new AtomicBoolean(false);
    /**
     * Start, in epoch milliseconds, of the foreground interval not yet added to
     * UI.ActiveTimeAmount; both checkAndShowDialogs and pauseActiveTimer add now minus this value
     * to the total.
     */
    private static AtomicLong                       lastActiveTime  = new AtomicLong(System.currentTimeMillis());
    /**
     * Non-null while a delayed-dialog thread runs; each thread sets it back to null as its last
     * step, and every scheduling branch checks it first, so this class starts one such thread at a
     * time.
     */
    private static PriorityThread                   pendingDialog;
    /**
     * Starting at -1 makes the first throttle test pass, since now minus -1 is far above 30000.
     */
    private static long                             lastCheckTime   = -1;

    /**
     * Called on activation: starts a new interval and, when online, counts this call toward the
     * per-day rate and QQ group thresholds.
     */
    public static void checkShareDialogs()
    {
        active.set(true);
        lastActiveTime.set(System.currentTimeMillis());
        // Going offline still leaves active set and the new interval started; only the counters
        // are skipped.
        if ( !AppCommon.isNetworkConnected() )
            return;

        SettingsStore ss = SettingsStore.getInstance();

        // Counting runs only while Share.RateCount is below 5 and no rate dialog is pending; once
        // NeedShowRateDlg is set, calls stop counting until the rate thread clears it.
        if ( ss.getInt("Share.RateCount", 0) < 5 && !ss.getBoolean("Share.NeedShowRateDlg", false ) )
        {
            int     count   = 0;
            int     tryTime = 0;
            try
            {
                // The record has the form "epochMillis;count;tryTime", where count is the calls on
                // that calendar day and tryTime is how often the flag was raised that day. Any
                // parse error, such as fewer than three fields, falls into the empty catch, and
                // the finally block still writes count + 1 with whatever was parsed before the
                // error; a bad third field keeps the parsed count and writes tryTime 0.
                String infoStrings = ss.getString("Share.ShowRateDlgInfo", "");
                if (!TextUtils.isEmpty(infoStrings)) {
                    String[] infos = infoStrings.split(";");
                    long    recent  = Long.parseLong(infos[0]);

                    Calendar    cal1 = java.util.Calendar.getInstance();
                    cal1.setTime(new Date(recent));
                    Calendar    cal2 = java.util.Calendar.getInstance();
                    cal2.setTime(new Date(System.currentTimeMillis()));
                    // Same-day test on year, month and day in the default time zone.
                    if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) {
                        count   = Integer.parseInt(infos[1]);
                        tryTime = Integer.parseInt(infos[2]);

                        // count + 1 includes this call: with "t;9;0" stored today and
                        // EnableShowRateDlg true, 9 + 1 = 10 meets the threshold, the flag is set
                        // and "now;10;1" is written; later calls that day see tryTime 1 and do not
                        // raise it again.
                        if (count + 1 >= 10 && tryTime < 1 && ss.getBoolean("Share.EnableShowRateDlg", false )) {
                            ss.setBoolean("Share.NeedShowRateDlg", true);
                            tryTime++;
                        }
                    }
                    else
                    {
                        // A new day restarts counting, so the record becomes "now;1;0".
                        count   = 0;
                        tryTime = 0;
                    }
                }
            }
            catch(Exception e)
            {}
            finally
            {
                // 记录本次计数（含本次）
                ss.setString("Share.ShowRateDlgInfo", String.format("%d;%d;%d", System.currentTimeMillis(), count + 1, tryTime));
            }
        }

        // Same scheme as the rate counter, capped by Share.QQGroupCount below 3, with the flag
        // raised on the second call of a day.
        if ( ss.getInt("Share.QQGroupCount", 0) < 3      && !ss.getBoolean("Share.NeedShowQQGroupDlg", false ) )
        {
            int     count   = 0;
            int     tryTime = 0;
            try
            {
                String  infoStrings = ss.getString("Share.ShowQQGroupDlgInfo", "");
                if (!TextUtils.isEmpty(infoStrings)) {
                    String[] infos = infoStrings.split(";");
                    long recent = Long.parseLong(infos[0]);

                    Calendar cal1 = java.util.Calendar.getInstance();
                    cal1.setTime(new Date(recent));
                    Calendar cal2 = java.util.Calendar.getInstance();
                    cal2.setTime(new Date(System.currentTimeMillis()));
                    if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) {
                        count = Integer.parseInt(infos[1]);
                        tryTime = Integer.parseInt(infos[2]);

                        // With "t;1;0" stored today, 1 + 1 = 2 meets the threshold, so when
                        // EnableShowQQGroupDlg is true the flag is set and "now;2;1" is stored.
                        if (count + 1 >= 2 && tryTime < 1 && ss.getBoolean("Share.EnableShowQQGroupDlg", false)) {
                            ss.setBoolean("Share.NeedShowQQGroupDlg", true);
                            tryTime++;
                        }
                    } else {
                        count = 0;
                        tryTime = 0;
                    }
                }
            }
            catch(Exception e)
            {}
            finally
            {
                // Runs whenever the guard above passed, so each such call rewrites the record with
                // the current time.
                ss.setString("Share.ShowQQGroupDlgInfo", String.format("%d;%d;%d", System.currentTimeMillis(), count + 1, tryTime));
            }
        }
    }

    /**
     * Adds the milliseconds since lastActiveTime to UI.ActiveTimeAmount; lastActiveTime is left as
     * is, and checkShareDialogs resets it on the next activation.
     */
    public static void pauseActiveTimer()
    {
        active.set(false);

        if( lastActiveTime.get() != -1 )
        {
            long activeTime = System.currentTimeMillis() - lastActiveTime.get();
            SettingsStore ss = SettingsStore.getInstance();
            ss.setLong("UI.ActiveTimeAmount", activeTime+ss.getLong("UI.ActiveTimeAmount", 0L));
        }
    }

    public static boolean isActive() {
        return active.get();
    }

    /**
     * Meant to be polled. Priority per call is notice dialog, then share tip, then QQ group tip,
     * then rate tip; the last three also need over 8 hours of total active time and over 1 hour
     * more since the previous notice.
     */
    public static void checkAndShowDialogs()
    {
        if( !active.get() )
            return;

        long now = System.currentTimeMillis();
        // A call within 30 seconds of the last accepted one returns without touching the
        // active-time total.
        if ( now - lastCheckTime <= 30000 ) {
            return;
        }

        lastCheckTime = now;

        // 更新总的活跃时长
        SettingsStore   ss              = SettingsStore.getInstance();
        // Folds the open interval into the total, then moves lastActiveTime to now so
        // pauseActiveTimer adds only time after this point instead of counting it twice.
        long            activeTimeAmount= now - lastActiveTime.get() + ss.getLong("UI.ActiveTimeAmount", 0L);
        ss.setLong("UI.ActiveTimeAmount", activeTimeAmount);
        lastActiveTime.set(now);


        // With no current activity the time is still recorded but nothing is scheduled.
        ActivityEx  activity = AppMain.getInstance().getCurrentActivity();
        if( activity != null )
        {
            if ( ss.getBoolean("UI.NeedShowLegitimacyDlg", false) )
            {
                // If a dialog thread is already running nothing is scheduled; the flag stays set
                // and a later call retries.
                if( pendingDialog == null )
                {
                    pendingDialog = new PriorityThread("DelayShowDialog") {
                        @Override
                        public void run() {
                            // 尝试摸瞎找一个稳定的页面避免资源耽误
                            ActivityEx  activity    = null;
                            int         activityId  = 0;
                            // Polls the current activity once per second for up to 20 ticks. A
                            // null or ActWelcome result leaves the candidate unchanged, and a
                            // different hashCode restarts the streak. The same activity seen on
                            // five polls (first sighting, three increments, then the break) ends
                            // the wait after about four seconds.
                            for( int tryTime = 20; ; )
                            {
                                ActivityEx activity3 = AppMain.getInstance().getCurrentActivity();
                                if ( !(activity3 == null || activity3 instanceof ActWelcome) ) {
                                    if (activity == null) {
                                        activity = activity3;
                                        activityId = 0;
                                    } else if (activity.hashCode() != activity3.hashCode()) {
                                        activity = activity3;
                                        activityId = 0;
                                    } else {
                                        if ( activityId >= 3 ) {
                                            break;
                                        } else {
                                            activityId++;
                                        }
                                    }
                                }

                                try {
                                    sleep(1000);
                                } catch (Exception e) {}

                                tryTime--;
                                if (tryTime <= 0) {
                                    // On timeout the last polled activity is used even when it is
                                    // null or an ActWelcome; a null result skips the dialog.
                                    activity = activity3;
                                    break;
                                }
                            }

                            if( activity != null )
                            {
                                // The dialog is built inside a task posted to the activity rather
                                // than on this worker thread.
                                activity.postRunnable(new AppCommon.Task() {
                                    @Override
                                    public void execute() {
                                        SettingsStore ss = SettingsStore.getInstance();
                                        // Clearing the flag before showing means the notice
                                        // appears once per setting of UI.NeedShowLegitimacyDlg,
                                        // whichever button is pressed.
                                        ss.setBoolean("UI.NeedShowLegitimacyDlg", false);
                                        // Re-reads the current activity when the task runs, which
                                        // may differ from the activity the task was posted to.
                                        final ActivityEx activity = AppMain.getInstance().getCurrentActivity();
                                        final Dialog                dlg = new Dialog(activity, R.style.DialogThemeDefault);
                                        LayoutInflater inflater = LayoutInflater.from(activity);
                                        View dialogView = inflater.inflate(R.layout.dialog_notice_dangerous, null);
                                        ((TextView)dialogView.findViewById(R.id.tvNoticeText)).setText(R.string.dlg_notice_text_spymodify);
                                        ((Button)dialogView.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Analytics.getInstance().record("UI.Click.SpyModifiedNoticeDialog.OK");
                                                // Opens the first entry of AppCommon.storeUrls in a
                                                // browser, then dismisses.
                                                AppHelper.openBrowser(activity, AppCommon.storeUrls[0]);
                                                dlg.dismiss();
                                            }
                                        });
                                        ((Button)dialogView.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Analytics.getInstance().record("UI.Click.SpyModifiedNoticeDialog.Cancel");
                                                dlg.dismiss();
                                            }
                                        });
                                        dlg.setContentView(dialogView);
                                        // Not cancelable, so only the OK and Cancel buttons close
                                        // it.
                                        dlg.setCancelable(false);
                                        dlg.show();
                                    }
                                });
                            }

                            // Cleared once the task is posted, before the dialog itself has been
                            // shown.
                            pendingDialog = null;
                        }
                    };
                    pendingDialog.start();
                }
            }
            else if( activeTimeAmount > 8*3600000 && activeTimeAmount-ss.getLong("UI.ShowNoticeDlgTime", 0L) > 3600000 )
            {
                // Reached only past 8 hours (28,800,000 ms) of total active time with more than 1
                // hour since UI.ShowNoticeDlgTime: a total of 9 h with the last notice at 7.5 h
                // gives 1.5 h and passes. The share tip also needs the current page to be an
                // ActShareable.
                if (ActShareable.class.isAssignableFrom(activity.getClass())) {
                    boolean showDlgReadInDay = ss.getBoolean("Share.ShowDlgReadInDay", false);
                    boolean showDlgKeepRead = ss.getBoolean("Share.ShowDlgKeepRead", false);
                    if (showDlgReadInDay || showDlgKeepRead) {
                        if( pendingDialog == null )
                        {
                            pendingDialog = new PriorityThread("DelayShowDialog") {
                                @Override
                                public void run() {
                                    // 尝试摸瞎找一个稳定的页面避免资源耽误
                                    ActivityEx  activity    = null;
                                    int         activityId  = 0;
                                    for( int tryTime = 20; ; )
                                    {
                                        ActivityEx activity3 = AppMain.getInstance().getCurrentActivity();
                                        if ( !(activity3 == null || activity3 instanceof ActWelcome) ) {
                                            if (activity == null) {
                                                activity = activity3;
                                                activityId = 0;
                                            } else if (activity.hashCode() != activity3.hashCode()) {
                                                activity = activity3;
                                                activityId = 0;
                                            } else {
                                                if ( activityId >= 3 ) {
                                                    break;
                                                } else {
                                                    activityId++;
                                                }
                                            }
                                        }

                                        try {
                                            sleep(1000);
                                        } catch (Exception e) {}

                                        tryTime--;
                                        if (tryTime <= 0) {
                                            activity = activity3;
                                            break;
                                        }
                                    }

                                    // 如果当前的Activity是可以支持分享的则更新状态
                                    if( activity != null && ActShareable.class.isAssignableFrom(activity.getClass()) ) {
                                        // The activity found after waiting is checked again, since
                                        // it may not be the shareable page seen when scheduling;
                                        // if it is not, both share flags stay set for a later
                                        // check.
                                        SettingsStore ss = SettingsStore.getInstance();
                                        ss.setBoolean("Share.ShowDlgReadInDay", false);
                                        ss.setBoolean("Share.ShowDlgKeepRead", false);
                                        // Stores the total captured when the thread was scheduled,
                                        // so the next one-hour gap is measured from that point.
                                        ss.setLong("UI.ShowNoticeDlgTime", activeTimeAmount);
                                        ShareDriver.showShareTipDialog(activity);
                                    }

                                    pendingDialog = null;
                                }
                            };
                            pendingDialog.start();
                        }
                        // Returns even when a thread was already pending, so QQ group and rate
                        // tips never run while a share flag is set on a shareable page.
                        return;
                    }
                }

                // QQ group and rate tips are skipped entirely in test builds.
                if( !AppCommon.isTestBuild() )
                {
                    // The QQ group tip wins when both it and the rate flag are set; the rate tip
                    // waits at least another hour of active time.
                    if (ss.getBoolean("Share.NeedShowQQGroupDlg", false)) {
                        if (pendingDialog == null) {
                            pendingDialog = new PriorityThread("DelayShowDialog") {
                                @Override
                                public void run() {
                                    // 尝试摸瞎找一个稳定的页面避免资源耽误
                                    ActivityEx  activity    = null;
                                    int         activityId  = 0;
                                    for (int tryTime = 20; ; ) {
                                        ActivityEx activity3 = AppMain.getInstance().getCurrentActivity();
                                        if (!(activity3 == null || activity3 instanceof ActWelcome)) {
                                            if (activity == null) {
                                                activity = activity3;
                                                activityId = 0;
                                            } else if (activity.hashCode() != activity3.hashCode()) {
                                                activity = activity3;
                                                activityId = 0;
                                            } else {
                                                if ( activityId >= 3 ) {
                                                    break;
                                                } else {
                                                    activityId++;
                                                }
                                            }
                                        }

                                        try {
                                            sleep(1000);
                                        } catch (Exception e) {
                                        }

                                        tryTime--;
                                        if (tryTime <= 0) {
                                            activity = activity3;
                                            break;
                                        }
                                    }

                                    if( activity != null ) {
                                        SettingsStore ss = SettingsStore.getInstance();
                                        // Clearing NeedShowQQGroupDlg lets checkShareDialogs
                                        // resume counting QQ group calls.
                                        ss.setBoolean("Share.NeedShowQQGroupDlg", false);
                                        ss.setLong("UI.ShowNoticeDlgTime", activeTimeAmount);
                                        ShareDriver.showQQGroupTipDialog(activity);
                                    }

                                    // Cleared even when no activity was found, so a later check
                                    // can schedule again.
                                    pendingDialog = null;
                                }
                            };
                            pendingDialog.start();
                        }
                    }
                    else if( ss.getBoolean("Share.NeedShowRateDlg", false) )
                    {
                        if( pendingDialog == null )
                        {
                            pendingDialog = new PriorityThread("DelayShowDialog") {
                                @Override
                                public void run() {
                                    // 尝试摸瞎找一个稳定的页面避免资源耽误
                                    ActivityEx  activity    = null;
                                    int         activityId  = 0;
                                    for( int tryTime = 20; ; )
                                    {
                                        ActivityEx activity3 = AppMain.getInstance().getCurrentActivity();
                                        if ( !(activity3 == null || activity3 instanceof ActWelcome) ) {
                                            if (activity == null) {
                                                activity = activity3;
                                                activityId = 0;
                                            } else if (activity.hashCode() != activity3.hashCode()) {
                                                activity = activity3;
                                                activityId = 0;
                                            } else {
                                                if ( activityId >= 3 ) {
                                                    break;
                                                } else {
                                                    activityId++;
                                                }
                                            }
                                        }

                                        try {
                                            sleep(1000);
                                        } catch (Exception e) {}

                                        tryTime--;
                                        if (tryTime <= 0) {
                                            activity = activity3;
                                            break;
                                        }
                                    }

                                    // 校验并开启Rate对话框
                                    if( activity != null ) {
                                        SettingsStore ss = SettingsStore.getInstance();
                                        // Clearing NeedShowRateDlg lets checkShareDialogs resume
                                        // counting rate calls.
                                        ss.setBoolean("Share.NeedShowRateDlg", false);
                                        ss.setLong("UI.ShowNoticeDlgTime", activeTimeAmount);
                                        // Shown only when the wait yielded a non-null activity;
                                        // otherwise the flag stays set for a later check.
                                        ShareDriver.showRateTipDialog(activity);
                                    }

                                    pendingDialog = null;
                                }
                            };
                            pendingDialog.start();
                        }
                    }
                }
            }
        }
    }
};
