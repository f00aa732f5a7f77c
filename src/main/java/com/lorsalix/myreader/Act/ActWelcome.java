/*
 * Runs the splash screen: onCreate decides whether to close at once, start engine initialization
 * on an AsyncInitThread, or first show a low-disk notice, while AdManager.WelcomeAdShowTask drives
 * an ad through the WelcomeAdListener callbacks. Every exit goes through proceed, which is reached
 * from the ad callbacks, the countdown timer, a skip tap, startInitAndProceed and onResume.
 * proceed and the init thread share engineReady and initThread under one lock, so once both have
 * run, the later one opens ActBookShelf (when openShelfOnFinish is set) and finishes the activity.
 * welcomeStage, resumed and destroyed hold lifecycle state that the listener reads to hold back or
 * release the exit while the user is away in a clicked ad.
 */
package com.lorsalix.myreader.Act;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.ScreenUtil;
import com.lorsalix.myreader.Driver.AdManager;
import com.lorsalix.myreader.b.NoticeDialog;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;
import com.helloadx.widget.AdView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ActWelcome extends ActivityEx {
    /**
     * Stays null until the ad task starts a countdown, which is why proceed checks it for null
     * before cancelling.
     */
    private CountDownTimer                  countDownTimer;

    /**
     * True unless the intent carries a non-empty Join extra or AppMain is already ready. While it
     * is true, onCreate creates an init thread and leaving opens ActBookShelf. Otherwise no thread
     * is created and leaving only finishes this activity.
     */
    private boolean                         openShelfOnFinish   = true;

    /**
     * Created in onCreate with a weakly held listener. Its isViewVisible decides whether onCreate
     * and startInitAndProceed leave at once or wait for the ad callbacks, and onPause pauses its
     * loader.
     */
    private AdManager.WelcomeAdShowTask     welcomeAdTask;

    /**
     * Stage 0 is normal. Stage 1 means the ad was clicked during the countdown. Stage 2 means the
     * countdown ended while the ad was open, so the next onResume must leave. onError also writes
     * its code here.
     */
    private final AtomicInteger             welcomeStage        = new AtomicInteger(0);
    /**
     * Set by finish as well as onDestroy, so proceed and the listener's isFinished stop acting as
     * soon as finish is requested.
     */
    private boolean                         destroyed           = false;
    /**
     * Used both as a flag and as the lock shared with AsyncInitThread. proceed sets it to ask the
     * thread to navigate when it ends, and the thread reads it in its finally block under the same
     * monitor.
     */
    private final AtomicBoolean             engineReady         = new AtomicBoolean(false);
    /**
     * Non-null from onCreate until the thread's finally block clears it. proceed treats non-null
     * as "the thread will navigate", even before start has been called.
     */
    private AsyncInitThread initThread          = null;
    /**
     * True between onResume and onPause. WelcomeAdListener.isInFront reports it to the ad task.
     */
    private boolean                         resumed             = false;

    /**
     * ActivityEx keeps only the part after the last dot as the page name for analytics keys.
     */
    public ActWelcome() {
        super(ActWelcome.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the user comes back from a clicked ad, an expired countdown (stage 2) leaves now. A
        // countdown still running (stage 1) drops back to 0, so its onFinish proceeds normally.
        // Codes from onError other than 1 and 2 match neither branch.
        if(welcomeStage.get() == 2) {
            proceed();
        }
        else if(welcomeStage.get() == 1) {
            welcomeStage.set(0);
        }
        resumed = true;
        // Each lifecycle callback here forwards the matching call to the AdView in the layout.
        AdView view = findViewById(R.id.vCustomADViewGroup);
        view.resume();
    }

    @Override
    public void finish() {
        super.finish();
        // Clears the static click flag that onPause checks, before this splash goes away.
        AdManager.adClicked = false;
        destroyed = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * Consuming every key release also swallows the back key, which Activity's default onKeyUp
     * turns into onBackPressed, so the user cannot back out of the splash.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // disable onKeyUp
        return true;
    }

    /**
     * Reached from onProceed, from the countdown's onFinish, and from startInitAndProceed. It does
     * nothing once finished and cancels the countdown so onFinish cannot call it again.
     */
    private void proceed() {
        if(destroyed)
            return;

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        boolean handedOff;
        // Checked and set under the lock that AsyncInitThread's finally block uses. If the thread
        // has not yet cleared initThread, it is certain to see this flag and navigate itself. If
        // it already cleared the field, navigation falls to the else branch here, so the two sides
        // never both open the shelf.
        synchronized (engineReady) {
            handedOff = initThread != null;
            if(handedOff) {
                engineReady.set(true);
            }
        }
        if(handedOff) {
            // While init is still working, the countdown label is replaced with the start-engine
            // message and the screen stays up until AsyncInitThread ends.
            TextView remainTime = (TextView) findViewById(R.id.tvRemainTime);
            remainTime.setText(R.string.label_welcome_start_engine);
        }
        else {
            if(openShelfOnFinish) {
                // Request code 12 and the following finish mirror the navigation in
                // AsyncInitThread's finally block.
                startActivityForResult(new Intent(this, ActBookShelf.class), 12);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With Debug.EnableFilterIntent on (its default), a launch that only brings an existing
        // task to the front closes this new splash at once. super.onCreate still runs first
        // because the framework requires it before the activity may finish.
        if(SettingsStore.getInstance().getBoolean("Debug.EnableFilterIntent", true) &&
                (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // Join is the extra that ActivityEx.onResume adds when it relaunches the splash after an
        // absence. Such a visit finishes back to the caller instead of opening the shelf.
        if(!TextUtils.isEmpty(getIntent().getStringExtra("Join"))) {
            openShelfOnFinish = false;
        }
        else if(AppMain.getInstance().isReady()) {
            openShelfOnFinish = false;
            String defHome = AppHelper.getHomePackageName();
            // If the app is already running and the default home package name contains "miui", the
            // process exits instead of showing the splash.
            if(!TextUtils.isEmpty(defHome) && defHome.contains("miui")) {
                AppHelper.exitApp(0);
                return;
            }
        }

        if(openShelfOnFinish) {
            // AdManager.initTanv runs only in loadMode 1, before the ad task below is created.
            if (AdManager.loadMode == 1) {
                AdManager.initTanv(this);
            }
            // The thread is only constructed here. startInitAndProceed starts it, possibly after
            // the low-disk dialog closes.
            initThread = new AsyncInitThread();
        }

        // Runs after openShelfOnFinish and initThread are settled, and before setContentView, so
        // ActivityEx applies the stored theme before the layout is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        welcomeAdTask = new AdManager.WelcomeAdShowTask(this, new WelcomeAdListener(this));

        int[] sloganIDList = {
                R.string.label_slogan0,
                R.string.label_slogan1,
                R.string.label_slogan2,
        };
        // Uses minutes since the epoch modulo the list size, so the slogan changes once a minute.
        // At 180000 ms the index is 3 % 3 = 0; at 240000 ms it is 1.
        int sloganIndex = (int)(System.currentTimeMillis() / 60000) % sloganIDList.length;
        String sloganText = getString(sloganIDList[sloganIndex]);
        TextView slogan = (TextView)findViewById(R.id.tvSlogan);
        slogan.setText(sloganText);

        int[] screenSize = ScreenUtil.getScreenSize(this);

        ImageView logo = (ImageView)findViewById(R.id.img_welcome);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)logo.getLayoutParams();
        // Sets the logo to 929/1080 of the screen width and keeps a 929:1282 aspect ratio. A
        // 1080-pixel-wide screen gives 929 by 1282; a 720-pixel screen gives 619 by 854.
        params.width = (int)((929f / 1080f) * screenSize[0]);
        params.height = (int)(params.width / (929f / 1282f));
        logo.setLayoutParams(params);

        // When less than 50 MB is free, init waits until the low-disk notice dialog is
        // dismissed. Otherwise it starts immediately.
        if(!AppMain.getInstance().isReady()) {
            if(!AppHelper.hasEnoughStorage(50 * 1024 * 1024)) {
                NoticeDialog.NoticeDialogBuilder builder = new NoticeDialog.NoticeDialogBuilder();
                builder.context = this;
                builder.themeResId = R.style.DialogThemeDefault;
                // The factory builds the dialog's view: the low-disk message, two buttons that
                // dismiss it, and a one-time sizing pass before the first draw.
                builder.factory = new NoticeDialog.NoticeDialogFactory() {
                    @Override
                    public View createView(final NoticeDialog dialog) {
                        LayoutInflater inflater = LayoutInflater.from(ActWelcome.this);
                        final View dialogView = inflater.inflate(R.layout.dialog_notice_cartoon, null);

                        dialogView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Removing the listener first makes the sizing run only on the
                                // first draw, once layoutOuter has been measured.
                                dialogView.getViewTreeObserver().removeOnPreDrawListener(this);

                                LinearLayout layoutOuter = (LinearLayout)dialogView.findViewById(R.id.layoutOuter);
                                int maxWidth = layoutOuter.getMeasuredWidth();
                                int maxHeight = layoutOuter.getMeasuredHeight();
                                // The dialog uses the shorter side of the measured area. The
                                // background takes that width capped at 1108 px, with a height of
                                // 0.5547533 times the width, so a width of 1108 gives a height of
                                // 614.
                                int dialogWidth = Math.min(maxWidth, maxHeight);

                                View view = layoutOuter.findViewById(R.id.vBackground);
                                ViewGroup.LayoutParams params = view.getLayoutParams();
                                params.width = Math.min(dialogWidth, 1108);
                                params.height = (int)(params.width * 0.5547533f);
                                layoutOuter.updateViewLayout(view, params);

                                TextView noticeContent = layoutOuter.findViewById(R.id.tvNoticeText);
                                // The text width is the dialog width minus 16 dp on each side,
                                // also capped at 1108.
                                noticeContent.setMaxWidth(Math.min(dialogWidth - ActivityEx.dpToPx(16) * 2, 1108));

                                // Returning false cancels this draw pass, so the next frame uses
                                // the resized views.
                                return false;
                            }
                        });

                        TextView noticeContent = dialogView.findViewById(R.id.tvNoticeText);
                        noticeContent.setText(R.string.widget_low_disk_space);

                        View vClosed = dialogView.findViewById(R.id.vClose);
                        vClosed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Analytics.getInstance().record("UI.Click.ActWelcome.LowDiskSpace.Cancel");
                                dialog.dismiss();
                            }
                        });

                        // Each button only records its own analytics event and dismisses. The
                        // dismiss listener below turns either choice into startInitAndProceed.
                        Button btnOK = dialogView.findViewById(R.id.btnOK);
                        btnOK.setText(R.string.widget_ignored);
                        btnOK.getPaint().setFakeBoldText(true);

                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Analytics.getInstance().record("UI.Click.ActWelcome.LowDiskSpace.OK");
                                dialog.dismiss();
                            }
                        });

                        dialog.setContentView(dialogView);
                        // Not cancelable, so back or an outside tap does not close it; closing
                        // comes through the two buttons, and every dismissal reaches
                        // startInitAndProceed.
                        dialog.setCancelable(false);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                startInitAndProceed();
                            }
                        });

                        return dialogView;
                    }
                };

                NoticeDialog dialog = new NoticeDialog(builder);

                // show can throw BadTokenException when the activity's window is no longer valid.
                // It is caught so onCreate does not crash.
                try {
                    dialog.show();
                }
                catch (WindowManager.BadTokenException e) {
                    // do nothing when BadTokenException occurs
                }
                // Returns without starting init, which is left to the dialog's dismiss listener.
                return;
            }

            startInitAndProceed();
            return;
        }

        // The engine is already ready, so there is no init to start. The splash leaves now unless
        // the ad view is showing, in which case the ad callbacks call proceed.
        if(!welcomeAdTask.isViewVisible()) {
            proceed();
        }
    }

    /**
     * Starts the init thread if one was created, then leaves unless an ad is on screen. While the
     * thread runs, proceed only sets engineReady, and the thread finishes the splash when
     * initialization ends.
     */
    private void startInitAndProceed() {
        if(initThread != null) {
            initThread.start();
        }
        if(!welcomeAdTask.isViewVisible()) {
            proceed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The ad loader is paused only while AdManager.adClicked is set.
        if(AdManager.adClicked) {
            welcomeAdTask.getAdLoader().pause();
        }

        resumed = false;

        AdView view = findViewById(R.id.vCustomADViewGroup);
        view.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AdView view = findViewById(R.id.vCustomADViewGroup);
        view.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdView view = findViewById(R.id.vCustomADViewGroup);
        view.start();
    }

    /**
     * Static and holding only a weak reference, so the ad task keeping this listener does not keep
     * the activity reachable. Each callback does nothing, or returns a fixed answer, once the
     * activity has been collected.
     */
    private static class WelcomeAdListener extends AdManager.WelcomeAdCallback {
        private WeakReference<ActWelcome> welcomeRef;

        public WelcomeAdListener(ActWelcome welcome) {
            this.welcomeRef = new WeakReference<>(welcome);
        }

        @Override
        public void onProceed() {
            ActWelcome welcome = welcomeRef.get();
            if(welcome != null) {
                welcome.proceed();
            }
        }

        @Override
        public void onAdClick() {
            ActWelcome welcome = welcomeRef.get();
            if(welcome != null) {
                // A click only moves stage 0 to 1, so it does not overwrite stage 2 or an error
                // code.
                if(welcome.welcomeStage.get() == 0) {
                    welcome.welcomeStage.set(1);
                }
            }
        }

        @Override
        public void startCountdown(AdManager.AdType type, final long durationMillis, final boolean skippable, final AdManager.AdShownCallback callback) {
            final ActWelcome welcome = welcomeRef.get();

            if(welcome != null) {
                View view = welcome.findViewById(R.id.tvAD);
                view.setVisibility(View.VISIBLE);

                // LMAD ads hide the remaining-time layout, which hides both the countdown text and
                // the skip tap target.
                boolean isLmad = type == AdManager.AdType.LMAD;
                view = welcome.findViewById(R.id.layoutRemainTime);
                view.setVisibility(isLmad ? View.GONE : View.VISIBLE);
                // A skippable countdown leaves the splash on a tap.
                if(skippable) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            welcome.proceed();
                        }
                    });
                }

                // The timer is created inside a task posted through the activity's handler, so it
                // is built and ticks on that handler's thread whichever thread calls
                // startCountdown.
                welcome.postRunnable(new AppCommon.Task() {
                    @Override
                    public void execute() {
                        welcome.countDownTimer = new CountDownTimer(durationMillis, 100) {
                            private TextView remainView  = welcome.findViewById(R.id.tvRemainTime);

                            @Override
                            public void onTick(long millisUntilFinished) {
                                // millisUntilFinished / 1000 is already a truncating long
                                // division, so ceil changes nothing and the +1 does the rounding
                                // up. 4300 ms shows 5 and 900 ms shows 1.
                                int seconds = (int) Math.ceil(millisUntilFinished / 1000) + 1;
                                if(skippable) {
                                    remainView.setText(String.format(welcome.getString(R.string.label_welcome_ad_skip), seconds));
                                }
                                else {
                                    remainView.setText(String.format(welcome.getString(R.string.label_welcome_ad_remain), seconds));
                                }
                                // onDone is invoked on every 100 ms tick, not just once.
                                if(callback != null) {
                                    callback.onDone();
                                }
                            }

                            @Override
                            public void onFinish() {
                                if(welcome.welcomeStage.get() == 1) {
                                    welcome.welcomeStage.set(2);
                                }
                                else {
                                    welcome.proceed();
                                }
                            }
                        };
                        welcome.countDownTimer.start();
                    }
                });
            }
        }

        @Override
        public void onError(int code) {
            ActWelcome welcome = welcomeRef.get();
            if(welcome != null) {
                // Overwrites any stage already set. onResume and the timer's onFinish then compare
                // this code against 1 and 2.
                welcome.welcomeStage.set(code);
            }
        }

        @Override
        public boolean isInFront() {
            ActWelcome welcome = welcomeRef.get();
            // A collected activity counts as in front here and as finished in isFinished.
            return welcome != null ? welcome.resumed : true;
        }

        @Override
        public boolean isFinished() {
            ActWelcome welcome = welcomeRef.get();
            return welcome == null || welcome.destroyed;
        }
    }

    /**
     * An inner class rather than a static one, so it reads openShelfOnFinish, getString and the
     * activity's engineReady lock directly.
     */
    private class AsyncInitThread extends PriorityThread {
        public AsyncInitThread() {
            super("ThreadAsyncInit");
        }

        @Override
        public void run() {
            try {
                AppMain appMain = AppMain.getInstance();
                // A result of 0 shows the success toast. Any other value shows the failure
                // message, with a reason appended after a comma only for -1 and -11. For example,
                // -1 gives the failed text, the comma symbol, then the net-denied text.
                int result = appMain.startEngine();
                if (result == 0) {
                    AppCommon.showToast(R.string.toast_engine_start_success);
                }
                else {
                    String msg = getString(R.string.toast_engine_start_failed);
                    if (result == -1) {
                        msg += getString(R.string.symbol_comma);
                        msg += getString(R.string.toast_engine_start_failed_net_denied);
                    }
                    else if (result == -11) {
                        msg += getString(R.string.symbol_comma);
                        msg += getString(R.string.toast_engine_start_failed_illegal);
                    }

                    // With debugMode on, the raw code is also appended.
                    if (AppCommon.debugMode) {
                        msg += ", code: " + result;
                    }

                    AppCommon.showToast(msg, true);
                }
            }
            finally {
                // Inside finally, so navigation still happens when startEngine throws.
                // The flag is read and the field cleared together, so a proceed that runs after
                // this finishes the splash itself.
                boolean ready;
                synchronized (engineReady) {
                    ready = engineReady.get();
                    initThread = null;
                }
                // ready means proceed already ran while init was working, so navigation happens
                // here. Otherwise the splash stays until proceed runs and finds initThread null.
                if (ready) {
                    if(openShelfOnFinish) {
                        startActivityForResult(new Intent(ActWelcome.this, ActBookShelf.class), 12);
                    }
                    finish();
                }
            }
        }
    }
}
