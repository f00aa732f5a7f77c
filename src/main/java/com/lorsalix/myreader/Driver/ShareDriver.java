/*
 * Runs the reader's sharing prompts: a menu that shares text with the QR image, sends the APK or
 * shows the QR code; tip dialogs that ask the user to share, rate or join a group; and a
 * background ticker that adds up reading time. All lasting state is kept in SettingsStore under
 * "Share.*" keys, and several entry points return at once when Share.EnableShare is false.
 * startReadRecording and pauseReadRecording drive RecordThread, which calls recordReadTime every
 * 30 seconds to build a per-day total and a continuous reading total and to raise flags when
 * either passes its limit. The share menu and the share tip write Share.CoolDownEndTime when they
 * close, and recordReadTime does nothing until that time passes. The QR image at qrCodePath is
 * copied from assets, then refreshed by download, and both the QR dialog and the share intent read
 * it.
 */
package com.lorsalix.myreader.Driver;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActivityEx;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.ShareUtils;
import com.lorsalix.myreader.core.Analytics;
import com.lorsalix.myreader.b.MenuDialog;
import com.lorsalix.myreader.b.NoticeDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareDriver {
    /**
     * Created lazily by the first tip dialog that needs them, then reused by every later tip
     * dialog.
     */
    private static StyleSpan boldSpan;
    private static ForegroundColorSpan redSpan;
    /**
     * Single ticker thread, created on the first startReadRecording call and never replaced; it is
     * read and written only inside synchronized static methods, which all lock ShareDriver.class.
     */
    private static RecordThread recordThread;

    /**
     * Local copy of the QR image, which extractQRCodeAssets seeds from assets (with a sibling .md5
     * file) and updateQRCode refreshes by download.
     */
    private static final String qrCodePath = AppCommon.appRootDir + "LZReaderQRCode.png";

    /**
     * Seeded once at class load; picks one of the share texts each time the menu shares.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Builds and shows a two-group menu of share targets. A messaging target builds a random share
     * text, copies it to the clipboard and passes it with the QR image to ShareUtils. The QR and
     * APK items open their own flows. textResId labels the header item and the share, a non-empty
     * book is formatted into the text, and a non-empty strTag names the success analytics event.
     */
    public static void showShareDialog(final ActivityEx activity, final int textResId, final String book, final String strTag) {
        SettingsStore ss = SettingsStore.getInstance();
        if (ss.getBoolean("Share.EnableShare", true) == false) {
            return;
        }

        // Index 2 of the palette styleable gives the menu accent, with 0xffff8080 used when the
        // theme doesn't set it; recycle must follow to release the array.
        TypedArray typedArray = activity.obtainStyledAttributes(R.styleable.palette);
        final int accentColor = typedArray.getColor(2, 0xffff8080);
        typedArray.recycle();

        // Set by the item listener and read by the dismiss listener, which both run later, so a
        // final holder is needed; its value chooses the cooldown length.
        final AtomicBoolean shareSuccess = new AtomicBoolean();
        MenuDialog.MenuConfig config = new MenuDialog.MenuConfig();
        config.activity = activity;
        config.listener = new MenuDialog.OnMenuItemClickListener() {
            @Override
            public void onItemClick(final Dialog dialog, final int id, final String title) {
                // Both stay null for the QR item, the APK item and any unmatched id such as the
                // header item, which skips the share block below; a non-null pkgName is what
                // starts a share.
                String pkgName = null;
                String clsName = null;
                switch (id) {
                    case R.string.label_apk:
                        // one flag per day, set once the APK has been offered
                        String key = "" + (System.currentTimeMillis() / 86400000L);
                        // The key counts whole days since the epoch in UTC, e.g. 172800000 ms
                        // gives "2"; the same key is read when the menu is built below.
                        SettingsStore.getInstance().setBoolean(key, true);
                        // The application context is used for the package lookup.
                        Context aContext = AppMain.getInstance();
                        PackageManager pManager = aContext.getPackageManager();
                        try {
                            // The installed package's own file becomes the stream; any failure
                            // from the package lookup through startActivity lands in the catch and
                            // shows the error toast.
                            Uri smallicon = Uri.fromFile(new File(pManager.getApplicationInfo(aContext.getPackageName(), 0).sourceDir));
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            String extension = MimeTypeMap.getFileExtensionFromUrl(smallicon.toString());
                            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            // MimeTypeMap returns null for an unknown extension, so a wildcard
                            // type is used instead.
                            if (type == null) {
                                type = "*/*";
                            }
                            shareIntent.setType(type);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, smallicon);
                            activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.label_apk)));
                        } catch (Exception e) {
                            AppCommon.showToast(R.string.toast_share_sendfile_error);
                        }
                        break;
                    case R.string.label_qrcode:
                        Analytics.getInstance().record("UI.Click.ShareDriver.ShareDialog.QRCode");
                        {
                            NoticeDialog.NoticeDialogBuilder dialogBuilder = new NoticeDialog.NoticeDialogBuilder();
                            dialogBuilder.context = activity;
                            dialogBuilder.themeResId = R.style.DialogThemeDefault;
                            dialogBuilder.factory = new NoticeDialog.NoticeDialogFactory() {
                                @Override
                                public View createView(NoticeDialog dialog) {
                                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_qrcode, null);
                                    ImageView v = (ImageView) dialogView.findViewById(R.id.ivQRCode);

                                    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                                    // Side of the square is two fifths of the shorter screen edge,
                                    // e.g. 1080x1920 gives 1080/5*2 = 432 px; integer division
                                    // comes first, so a 1084 px edge also gives 432.
                                    int width = Math.min(dm.widthPixels, dm.heightPixels) / 5 * 2;
                                    layoutParams.width = layoutParams.height = width;
                                    LinearLayout layoutOuter = (LinearLayout) dialogView.findViewById(R.id.layoutOuter);
                                    // updateViewLayout applies the new params to the child already
                                    // attached to layoutOuter.
                                    layoutOuter.updateViewLayout(v, layoutParams);

                                    // setBackground exists only from API 16, so older releases set
                                    // the bitmap as the image instead.
                                    if (Build.VERSION.SDK_INT < 16) {
                                        v.setImageBitmap(BitmapFactory.decodeFile(qrCodePath));
                                    } else {
                                        v.setBackground(new BitmapDrawable(activity.getResources(), BitmapFactory.decodeFile(qrCodePath)));
                                    }
                                    return dialogView;
                                }
                            };
                            // The QR dialog opens over the menu, which is then dismissed at the
                            // end of onItemClick.
                            new NoticeDialog(dialogBuilder).show();
                        }
                        break;
                    case R.string.label_wechat:
                        Analytics.getInstance().record("UI.Click.ShareDriver.ShareDialog.wechat");
                        pkgName = "com.tencent.mm";
                        clsName = "com.tencent.mm.ui.tools.ShareImgUI";
                        break;
                    case R.string.label_wechatmoment:
                        Analytics.getInstance().record("UI.Click.ShareDriver.ShareDialog.label_wechatmoment");
                        pkgName = "com.tencent.mm";
                        clsName = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
                        break;
                    case R.string.label_qq:
                        Analytics.getInstance().record("UI.Click.ShareDriver.ShareDialog.qq");
                        pkgName = "com.tencent.mobileqq";
                        clsName = "com.tencent.mobileqq.activity.JumpActivity";
                        break;
                    case R.string.label_more:
                        Analytics.getInstance().record("UI.Click.ShareDriver.ShareDialog.more");
                        // Empty strings rather than null, so this case still reaches the share
                        // block while passing no target package or class to ShareUtils.
                        pkgName = "";
                        clsName = "";
                        break;
                }
                if (pkgName != null) {
                    String shareContent = null;
                    if (!TextUtils.isEmpty(book)) {
                        String text;
                        // nextInt(4) gives 0 to 3 and both 2 and 3 fall to the default, so text
                        // 003 is chosen half the time and 001 and 002 a quarter of the time each.
                        switch (random.nextInt(4)) {
                            case 0:
                                text = activity.getString(R.string.share_content_for_book_001);
                                break;
                            case 1:
                                text = activity.getString(R.string.share_content_for_book_002);
                                break;
                            default:
                                text = activity.getString(R.string.share_content_for_book_003);
                                break;
                        }
                        // The chosen string is a format pattern that receives the book name,
                        // formatted with the device locale.
                        shareContent = String.format(Locale.getDefault(), text, book);
                    } else {
                        // Without a book, each of the four generic texts has an equal chance.
                        switch (random.nextInt(4)) {
                            case 0:
                                shareContent = activity.getString(R.string.share_content_001);
                                break;
                            case 1:
                                shareContent = activity.getString(R.string.share_content_002);
                                break;
                            case 2:
                                shareContent = activity.getString(R.string.share_content_003);
                                break;
                            default:
                                shareContent = activity.getString(R.string.share_content_004);
                                break;
                        }
                    }
                    // The first store URL is appended with no separator, and the result is copied
                    // to the clipboard before the share call, so it remains available even when
                    // that call fails.
                    shareContent = shareContent + AppCommon.storeUrls[0];
                    AppCommon.showToast(R.string.feedback_contact_copied);
                    AppHelper.copyToClipboard("share_content", shareContent);
                    // Only a true result from shareViaIntent records the tagged event and earns
                    // the longer cooldown; false shows a toast built from the chosen item's label.
                    if (ShareUtils.shareViaIntent(AppMain.getInstance(), pkgName, clsName, qrCodePath, shareContent, activity.getString(textResId))) {
                        if (!TextUtils.isEmpty(strTag)) {
                            Analytics.getInstance().record("UI.ShareDriver.ShareSuccess." + strTag);
                        }
                        shareSuccess.set(true);
                    } else {
                        AppCommon.showToast(String.format(activity.getString(R.string.share_toast_no_install), activity.getString(id)));
                    }
                }
                // Every click closes the menu, which fires the dismiss listener set below.
                dialog.dismiss();
            }
        };
        config.color = accentColor;
        // Same day key as the APK case: once the APK has been offered today, apkSent is true and
        // the APK item is built with false as its last argument.
        String key = "" + (System.currentTimeMillis() / 86400000L);
        boolean apkSent = SettingsStore.getInstance().getBoolean(key, false);
        MenuDialog.MenuGroup group = new MenuDialog.MenuGroup();
        // The header item uses textResId itself; clicking it matches no case and only dismisses
        // the menu.
        group.items.add(new MenuDialog.MenuItem(textResId, true));
        group.items.add(new MenuDialog.MenuItem(R.string.label_qrcode, R.drawable.vec_icon_qr, false, -1));
        group.items.add(new MenuDialog.MenuItem(R.string.label_apk, R.drawable.vec_icon_send_apk, false, -1, !apkSent));
        group.items.add(new MenuDialog.MenuItem(R.string.label_wechat, R.drawable.vec_icon_wx, false, -1));
        group.items.add(new MenuDialog.MenuItem(R.string.label_wechatmoment, R.drawable.vec_icon_wx_friends, false, -1));
        group.items.add(new MenuDialog.MenuItem(R.string.label_qq, R.drawable.vec_icon_qq, false, -1));
        config.groups.add(group);
        group = new MenuDialog.MenuGroup();
        group.items.add(new MenuDialog.MenuItem(R.string.label_more, false));
        config.groups.add(group);
        Dialog dialog = new MenuDialog(config);
        dialog.show();
        // A confirmed share pushes the next prompt 24 hours away and any other close pushes it 6
        // hours away; recordReadTime stays idle until that time.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                long coolDownEndTime = System.currentTimeMillis();
                if (shareSuccess.get()) {
                    coolDownEndTime += 86400000L;
                } else {
                    coolDownEndTime += 21600000L;
                }
                SettingsStore.getInstance().setLong("Share.CoolDownEndTime", coolDownEndTime);
            }
        });
    }

    /**
     * Resumes reading-time tracking. It first books the time since the last record, then creates
     * the ticker thread on first use and un-pauses it. Once Share.ShareCount reaches 10 it returns
     * before touching the thread, so a paused thread stays paused.
     */
    public static synchronized void startReadRecording() {
        SettingsStore ss = SettingsStore.getInstance();
        if (ss.getBoolean("Share.EnableShare", true) == false) {
            return;
        }
        if (ss.getInt("Share.ShareCount", 0) >= 10) {
            return;
        }
        // Called before un-pausing, so a gap of up to six minutes since the last tick is counted
        // even if it was spent paused; a longer gap resets the continuous total inside
        // recordReadTime.
        recordReadTime();
        if (recordThread == null) {
            recordThread = new RecordThread();
            recordThread.start();
        }
        recordThread.setPaused(false);
    }

    /**
     * Only sets the flag: the thread keeps waking every 30 seconds but skips recording until
     * startReadRecording clears the flag.
     */
    public static synchronized void pauseReadRecording() {
        SettingsStore ss = SettingsStore.getInstance();
        if (ss.getBoolean("Share.EnableShare", true) == false) {
            return;
        }
        if (recordThread != null) {
            recordThread.setPaused(true);
        }
    }

    /**
     * Posts the rate prompt through the activity's task queue; each showing raises
     * Share.RateCount, and the text shows 5 minus that count as the showings left.
     */
    public static synchronized void showRateTipDialog(final ActivityEx activity) {
        activity.postRunnable(new AppCommon.Task() {
            @Override
            public void execute() {
                NoticeDialog.NoticeDialogBuilder dialogBuilder = new NoticeDialog.NoticeDialogBuilder();
                dialogBuilder.context = activity;
                dialogBuilder.themeResId = R.style.DialogThemeDefault;
                dialogBuilder.factory = new NoticeDialog.NoticeDialogFactory() {
                    @Override
                    public View createView(final NoticeDialog dialog) {
                        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_notice_cartoon, null);
                        // The sizes depend on the measured layout, so they are set in a one-shot
                        // pre-draw listener, which removes itself on its first call and returns
                        // false to cancel that frame so the next frame draws with the new sizes.
                        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                v.getViewTreeObserver().removeOnPreDrawListener(this);
                                LinearLayout layoutOuter = (LinearLayout) v.findViewById(R.id.layoutOuter);
                                int w = layoutOuter.getMeasuredWidth();
                                int h = layoutOuter.getMeasuredHeight();
                                int max = Math.min(w, h);
                                View vBackground = layoutOuter.findViewById(R.id.vBackground);
                                ViewGroup.LayoutParams lp = vBackground.getLayoutParams();
                                // The background width is the shorter measured side capped at 1108
                                // px, and the height keeps a fixed ratio, e.g. an 800 px side
                                // gives 800 x 443 (0.5547533 * 800 = 443.8, truncated).
                                lp.width = Math.min(max, 1108);
                                lp.height = (int) (0.5547533F * lp.width);
                                layoutOuter.updateViewLayout(vBackground, lp);
                                TextView tvNoticeText = (TextView) layoutOuter.findViewById(R.id.tvNoticeText);
                                // The text may be no wider than the shorter side minus 16 dp on
                                // each side, with the same 1108 px cap.
                                tvNoticeText.setMaxWidth(Math.min(max - ActivityEx.dpToPx(16.0F) * 2, 1108));
                                return false;
                            }
                        });

                        if (boldSpan == null) {
                            boldSpan = new StyleSpan(Typeface.BOLD);
                        }
                        if (redSpan == null) {
                            redSpan = new ForegroundColorSpan(0xffff0000);
                        }
                        // Uses the count from before this showing is recorded, e.g. a stored count
                        // of 2 shows 3.
                        int remain = 5 - SettingsStore.getInstance().getInt("Share.RateCount", 0);
                        String formatStr = activity.getString(R.string.widget_tips_rate) + "\n\n" + activity.getString(R.string.remain_show_times);
                        // The span offsets are taken from the pattern: the text before %d is
                        // unchanged by formatting, so start is where the number lands and end adds
                        // its digit count, e.g. remain 3 spans one character and remain 10 spans
                        // two.
                        int start = formatStr.indexOf("%d");
                        int end = start + Integer.toString(remain).length();
                        String text = String.format(formatStr, remain);
                        SpannableString spanned = new SpannableString(text);
                        spanned.setSpan(boldSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanned.setSpan(redSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        TextView tvNoticeText = (TextView) v.findViewById(R.id.tvNoticeText);
                        tvNoticeText.setText(spanned);

                        v.findViewById(R.id.vClose).setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        Button btn = (Button) v.findViewById(R.id.btnOK);
                        // The OK button dismisses the dialog, records the click and opens the app
                        // market listing.
                        btn.setText(R.string.label_btn_rate_5stars);
                        btn.getPaint().setFakeBoldText(true);
                        btn.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Analytics.getInstance().record("UI.Click.RateTipDialog.OK");
                                dialog.dismiss();
                                AppHelper.openMarket(activity);
                            }
                        });

                        dialog.setContentView(v);
                        return v;
                    }
                };
                // If the activity's window is gone, show() throws BadTokenException before the
                // count is raised, so a failed showing isn't counted.
                try {
                    new NoticeDialog(dialogBuilder).show();
                    SettingsStore ss = SettingsStore.getInstance();
                    ss.setInt("Share.RateCount", ss.getInt("Share.RateCount", 0) + 1);
                } catch (WindowManager.BadTokenException e) {

                }
            }
        });
    }

    /**
     * Same layout and sizing as the rate prompt, but the text embeds the group ID from
     * Share.QQGroupID as a blue tappable span, and the count kept is Share.QQGroupCount with 3
     * showings in total.
     */
    public static synchronized void showQQGroupTipDialog(final ActivityEx activity) {
        activity.postRunnable(new AppCommon.Task() {
            @Override
            public void execute() {
                NoticeDialog.NoticeDialogBuilder dialogBuilder = new NoticeDialog.NoticeDialogBuilder();
                dialogBuilder.context = activity;
                dialogBuilder.themeResId = R.style.DialogThemeDefault;
                dialogBuilder.factory = new NoticeDialog.NoticeDialogFactory() {
                    @Override
                    public View createView(final NoticeDialog dialog) {
                        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_notice_cartoon, null);
                        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                v.getViewTreeObserver().removeOnPreDrawListener(this);
                                LinearLayout layoutOuter = (LinearLayout) v.findViewById(R.id.layoutOuter);
                                int w = layoutOuter.getMeasuredWidth();
                                int h = layoutOuter.getMeasuredHeight();
                                int max = Math.min(w, h);
                                View vBackground = layoutOuter.findViewById(R.id.vBackground);
                                ViewGroup.LayoutParams lp = vBackground.getLayoutParams();
                                lp.width = Math.min(max, 1108);
                                lp.height = (int) (0.5547533F * lp.width);
                                layoutOuter.updateViewLayout(vBackground, lp);
                                TextView tvNoticeText = (TextView) layoutOuter.findViewById(R.id.tvNoticeText);
                                tvNoticeText.setMaxWidth(Math.min(max - ActivityEx.dpToPx(16.0F) * 2, 1108));
                                return false;
                            }
                        });

                        TextView tvNoticeText = (TextView) v.findViewById(R.id.tvNoticeText);
                        if (boldSpan == null) {
                            boldSpan = new StyleSpan(Typeface.BOLD);
                        }
                        if (redSpan == null) {
                            redSpan = new ForegroundColorSpan(0xffff0000);
                        }

                        Resources resources = activity.getResources();
                        final String qqGroupId = SettingsStore.getInstance().getString("Share.QQGroupID", "100200300");

                        // The group ID is joined into the pattern before formatting, so
                        // indexOf(qqGroupId) later finds it in the formatted text; indexOf returns
                        // the first match, which is the ID unless earlier text holds the same
                        // characters.
                        String formatStr = resources.getString(R.string.widget_tips_qqgroup) + " " + qqGroupId + "\n\n" + activity.getString(R.string.remain_show_times);
                        SettingsStore ss = SettingsStore.getInstance();
                        // Three minus the count from before this showing, e.g. a stored count of 0
                        // shows 3.
                        int remain = 3 - ss.getInt("Share.QQGroupCount", 0);

                        int start = formatStr.indexOf("%d");
                        int end = start + Integer.toString(remain).length();
                        String text = String.format(formatStr, remain);
                        SpannableString spanned = new SpannableString(text);
                        spanned.setSpan(boldSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanned.setSpan(redSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanned.setSpan(new ForegroundColorSpan(resources.getColor(R.color.cr_blue)), text.indexOf(qqGroupId), text.indexOf(qqGroupId) + qqGroupId.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Tapping the ID does the same as the button: record, copy and try to
                        // join, then close.
                        ClickableSpan span = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                widget.invalidate();
                                joinGroup();
                                dialog.dismiss();
                            }
                        };
                        spanned.setSpan(span, text.indexOf(qqGroupId), text.indexOf(qqGroupId) + qqGroupId.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvNoticeText.setText(spanned);
                        // A ClickableSpan receives taps only when the TextView uses
                        // LinkMovementMethod.
                        tvNoticeText.setMovementMethod(LinkMovementMethod.getInstance());

                        v.findViewById(R.id.vClose).setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        Button btn = (Button) v.findViewById(R.id.btnOK);
                        btn.setText(R.string.label_btn_join_qqgroup);
                        btn.getPaint().setFakeBoldText(true);
                        btn.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                joinGroup();
                                dialog.dismiss();
                            }
                        });
                        dialog.setContentView(v);
                        return v;
                    }

                    // Shared by the span and the button so both record the same event; passing
                    // null makes joinQQGroup fall back to the stored group key.
                    private void joinGroup() {
                        Analytics.getInstance().record("UI.Click.QQGroupTipDialog.Join");
                        joinQQGroup(activity, null);
                    }
                };
                // The count is raised right after show() returns, so each posted showing counts
                // once.
                new NoticeDialog(dialogBuilder).show();
                SettingsStore ss = SettingsStore.getInstance();
                ss.setInt("Share.QQGroupCount", ss.getInt("Share.QQGroupCount", 0) + 1);
            }
        });
    }

    /**
     * Shows the share tip when online and counts each showing toward the limit of 10. When
     * offline, it shows the tip through showToast and sets a six-hour cooldown.
     */
    public static synchronized void showShareTipDialog(final ActivityEx activity) {
        SettingsStore ss = SettingsStore.getInstance();
        if (ss.getBoolean("Share.EnableShare", true) == false) {
            return;
        }
        activity.postRunnable(new AppCommon.Task() {
            @Override
            public void execute() {
                String tip;
                // A fresh time-seeded Random picks one of three tips with equal chance; the same
                // tip is the toast when offline and, when online, the strTag passed on to
                // showShareDialog.
                switch(new Random(System.currentTimeMillis()).nextInt(3)) {
                    case 0:
                        tip = activity.getString(R.string.share_dialog_tips_001);
                        break;
                    case 1:
                        tip = activity.getString(R.string.share_dialog_tips_002);
                        break;
                    default:
                        tip = activity.getString(R.string.share_dialog_tips_003);
                        break;
                }
                if (AppCommon.isNetworkConnected() == true) {
                    final AtomicBoolean shareSuccess = new AtomicBoolean();
                    NoticeDialog.NoticeDialogBuilder dialogBuilder = new NoticeDialog.NoticeDialogBuilder();
                    dialogBuilder.context = activity;
                    dialogBuilder.themeResId = R.style.DialogThemeDefault;
                    dialogBuilder.excludedViewIds.add(R.id.layoutTitle);
                    dialogBuilder.excludedViewIds.add(R.id.layoutBtns);
                    final String noticeText = tip;
                    dialogBuilder.factory = new NoticeDialog.NoticeDialogFactory() {
                        @Override
                        public View createView(final NoticeDialog dialog) {
                            View v = LayoutInflater.from(activity).inflate(R.layout.dialog_notice_share, null);
                            TextView tvNoticeText = (TextView) v.findViewById(R.id.tvNoticeText);
                            if (boldSpan == null) {
                                boldSpan = new StyleSpan(Typeface.BOLD);
                            }
                            if (redSpan == null) {
                                redSpan = new ForegroundColorSpan(0xffff0000);
                            }
                            SettingsStore ss = SettingsStore.getInstance();
                            // Shows 10 minus the count from before this showing; the count is
                            // raised after show() below, and once it reaches 10 startReadRecording
                            // no longer resumes the tracker.
                            int remain = 10 - ss.getInt("Share.ShareCount", 0);
                            String formatStr = noticeText + "\n\n" + activity.getString(R.string.remain_show_times);
                            int start = formatStr.indexOf("%d");
                            int end = start + Integer.toString(remain).length();
                            String text = String.format(formatStr, remain);
                            SpannableString spanned = new SpannableString(text);
                            spanned.setSpan(boldSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanned.setSpan(redSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tvNoticeText.setText(spanned);

                            Button btn = (Button) v.findViewById(R.id.btnOK);
                            btn.getPaint().setFakeBoldText(true);
                            btn.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Analytics.getInstance().record("UI.Click.ShareTipDialog.OK");
                                    // Set before dismiss so the dismiss listener picks the 24 hour
                                    // cooldown; the share menu opened next writes its own cooldown
                                    // when it closes, which comes later and so is the value that
                                    // stays.
                                    shareSuccess.set(true);
                                    dialog.dismiss();
                                    // A null book gives a generic share text, and the tip text
                                    // becomes the tag of the success event.
                                    showShareDialog(activity, R.string.menu_share_software, null, noticeText);
                                }
                            });

                            dialog.setContentView(v);
                            return v;
                        }
                    };
                    Analytics.getInstance().record("UI.ShareDriver.ShowShareTipDialog");
                    NoticeDialog shareDialog = new NoticeDialog(dialogBuilder);
                    shareDialog.show();
                    // Closing without OK leaves shareSuccess false and sets a 6 hour cooldown.
                    shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            long coolDownEndTime = System.currentTimeMillis();
                            if (shareSuccess.get()) {
                                coolDownEndTime += 86400000L;
                            } else {
                                coolDownEndTime += 21600000L;
                            }
                            SettingsStore.getInstance().setLong("Share.CoolDownEndTime", coolDownEndTime);
                        }
                    });


                    SettingsStore ss = SettingsStore.getInstance();
                    ss.setInt("Share.ShareCount", ss.getInt("Share.ShareCount", 0) + 1);
                } else {
                    AppCommon.showToast(tip);
                    SettingsStore.getInstance().setLong("Share.CoolDownEndTime", System.currentTimeMillis() + 21600000L);
                }
            }
        });
    }

    /**
     * Copies the group ID to the clipboard and shows a toast every time, then opens the join link
     * only when a key is known: aGK if non-empty, otherwise Share.QQGroupKey.
     */
    public static synchronized void joinQQGroup(ActivityEx aActivity, String aGK) {
        Analytics.getInstance().record("UI.ShareDriver.CopyQQGroupID");
        SettingsStore ss = SettingsStore.getInstance();
        final String qqGroupId = ss.getString("Share.QQGroupID", "100200300");
        final String qqGroupKey;
        if (TextUtils.isEmpty(aGK) == true) {
            qqGroupKey = ss.getString("Share.QQGroupKey", "");
        } else {
            qqGroupKey = aGK;
        }
        AppCommon.showToast(R.string.feedback_contact_copied_qqgroup_id, true);
        AppHelper.copyToClipboard("contact", qqGroupId);

        if (TextUtils.isEmpty(qqGroupKey) == false) {
            Intent intent = new Intent();
            // The key is appended unencoded to the end of a fixed URI; launch failures, such as no
            // app handling the scheme, are swallowed, which leaves only the copied ID.
            intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qqGroupKey));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                aActivity.startActivity(intent);
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * Ticker thread that calls recordReadTime every 30 seconds unless paused; the loop never ends,
     * and an interrupt during sleep is caught and ignored.
     */
    private static class RecordThread extends PriorityThread {
        /**
         * Atomic so that setPaused, called from other threads, is seen by the loop without extra
         * locking.
         */
        private AtomicBoolean paused = new AtomicBoolean();

        public RecordThread() {
            super("ThreadRecord");
        }

        @Override
        public void run() {
            while (true) {
                try {
                    sleep(30000L);
                } catch (Exception e) {}
                // A paused thread still wakes every 30 seconds and only skips the recording.
                if (paused.get()) {
                    continue;
                }
                recordReadTime();
            }
        }

        public void setPaused(boolean isPaused) {
            paused.set(isPaused);
        }
    }

    /**
     * Adds the gap between now and Share.LastRecordReadTime to a per-day total and a continuous
     * total, and raises a flag when either passes its limit. While the cooldown is active it
     * returns before anything, including the last-record time, is updated.
     */
    private synchronized static void recordReadTime() {
        SettingsStore ss = SettingsStore.getInstance();
        if (ss.getBoolean("Share.EnableShare", true) == false) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < ss.getLong("Share.CoolDownEndTime", 0l)) {
            return;
        }
        long lastRecord = ss.getLong("Share.LastRecordReadTime", 0l);
        try {
            // The counters reset when the day of the month differs from the last record's, e.g.
            // from the 5th to the 6th; the comparison uses only that day number.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastRecord);
            int lastDayInMonth = cal.get(Calendar.DAY_OF_MONTH);
            cal.setTimeInMillis(now);
            if (cal.get(Calendar.DAY_OF_MONTH) != lastDayInMonth) {
                ss.setLong("Share.ReadTimeReadInDay", 0l);
                ss.setLong("Share.ReadTimeKeepRead", 0l);
                ss.setBoolean("Share.ShowDlgReadInDay", false);
                ss.setBoolean("Share.ShowDlgKeepRead", false);
            }
        } catch (Exception e) {

        }
        try {
            // A negative gap, from a clock set back, counts as zero. A gap over six minutes resets
            // the continuous total and adds nothing, and the first record ever, with lastRecord 0,
            // always takes this path.
            long duration = Math.max(0l, now - lastRecord);
            if (duration > 360000L) {
                ss.setLong("Share.ReadTimeKeepRead", 0l);
                return;
            }
            long readTime = ss.getLong("Share.ReadTimeReadInDay", 0l);
            // With 30-second ticks each call adds about 30000 ms, so the daily total passes 8
            // hours after about 960 ticks and the continuous total passes 1 hour after about 120.
            readTime += duration;
            long keepReadTime = ss.getLong("Share.ReadTimeKeepRead", 0l);
            keepReadTime += duration;
            if (readTime > 28800000L) {
                // 当天阅读时长达到限制：标记需弹出分享框，阅读时间归零重新计时
                readTime = 0l;
                ss.setBoolean("Share.ShowDlgReadInDay", true);
            }
            ss.setLong("Share.ReadTimeReadInDay", readTime);
            // Passing one hour of unbroken reading sets Share.ShowDlgKeepRead and starts the
            // continuous count over.
            if (keepReadTime > 3600000L) {
                ss.setBoolean("Share.ShowDlgKeepRead", true);
                keepReadTime = 0l;
            }
            ss.setLong("Share.ReadTimeKeepRead", keepReadTime);
        } finally {
            // Runs on the early return above as well, so the next gap is always measured from this
            // call.
            ss.setLong("Share.LastRecordReadTime", now);
        }
    }

    /**
     * Seeds the QR image from assets if it is missing, then has AppCommon download the current
     * image to the same path.
     */
    public static void updateQRCode() {
        SettingsStore ss = SettingsStore.getInstance();
        if (ss.getBoolean("Share.EnableShare", true) == false) {
            return;
        }

        // 首先从Assets中拷贝二维码文件
        extractQRCodeAssets();

        final File qrCodeFile = new File(qrCodePath);
        // forceDownload is true whenever the file exists, which is the usual case after
        // extraction; it only decides whether 7200 or -1 is passed as the last argument.
        boolean forceDownload = qrCodeFile.exists() ? true : false;
        AppCommon.downloadWithRedirect(qrCodePath, AppCommon.qrCodePaths[0], new AppCommon.ExtendedUpdateCallback() {
            @Override
            public void onStart() { }
            @Override
            public void onSuccess() { }
            @Override
            public void onComplete(boolean aIsUpToDate) { }
            // The callback reports the local copy as never up to date and not forced, and ignores
            // every outcome.
            @Override
            public boolean isUpToDate() { return false; }
            @Override
            public boolean isForceDownload() { return false; }
            @Override
            public void onFailed() { }
            }, forceDownload ? 7200L : -1L);
    }

    /**
     * Copies the QR image and its .md5 from assets into appRootDir, each only when its own file is
     * missing, so this method never overwrites a downloaded copy.
     */
    public static void extractQRCodeAssets() {
        File file = new File(qrCodePath);
        if (file.exists() == false) {
            AppHelper.copyAssetsDir(AppMain.getInstance(), AppCommon.qrCodePaths[0], AppCommon.appRootDir);
        }
        file = new File(qrCodePath + ".md5");
        if (file.exists() == false) {
            AppHelper.copyAssetsDir(AppMain.getInstance(), AppCommon.qrCodePaths[0] + ".md5", AppCommon.appRootDir);
        }
    }
}
