package com.lorsalix.myreader.Act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestHost;
import com.lorsalix.myreader.Driver.AccountManager;
import com.lorsalix.myreader.cache.HttpEngine;
import com.lorsalix.myreader.core.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The settings screens, reached as the shelf and the settings screen open them, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() throws Exception {
        TestHost.start();
        SettingsStore.getInstance().setBoolean("UI.ShowLicense" + AppCommon.buildNumber, true);
        SettingsStore.getInstance().setBoolean("UI.ShowSelectSexAct" + AppCommon.buildNumber, true);
    }

    /** The screen the shelf's button opens, built from the Intent the shelf sends. */
    private static <T extends Activity> T openFromShelf(int button, Class<T> type) {
        ActBookShelf shelf = Robolectric.buildActivity(ActBookShelf.class).setup().get();
        shelf.findViewById(button).performClick();
        return open(shadowOf(shelf).getNextStartedActivity(), type);
    }

    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The row of a settings list whose label is the string, bound as the list binds it. */
    private static View row(Activity screen, int label) {
        GridView grid = screen.findViewById(R.id.gvItems);
        Adapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, grid);
            TextView name = view.findViewById(R.id.labelName);
            if (name != null && name.getText().toString().equals(screen.getString(label))) return view;
        }
        throw new AssertionError("no row " + screen.getString(label));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean forbidden() throws Exception {
        java.lang.reflect.Field f = HttpEngine.class.getDeclaredField("forbiddenAccessNetwork");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    @Test
    public void theWifiOnlySwitchIsWrittenReadBackAndEnforced() throws Exception {
        ActSetting setting = openFromShelf(R.id.btnSetting, ActSetting.class);
        View wifi = row(setting, R.string.setting_switch_accnetworkonlywifi);
        assertFalse(((CheckBox) wifi.findViewById(R.id.cbtnState)).isChecked());
        // A fresh install shows the switch off, so the first tap turns it on.
        wifi.findViewById(R.id.SettingLayout).performClick();
        assertTrue(SettingsStore.getInstance().getBoolean("UI.AcceNetworkOnlyWifi", false));
        assertTrue(forbidden());
        ActSetting again = Robolectric.buildActivity(ActSetting.class).setup().get();
        assertTrue(((CheckBox) row(again, R.string.setting_switch_accnetworkonlywifi).findViewById(R.id.cbtnState)).isChecked());
        row(again, R.string.setting_switch_accnetworkonlywifi).findViewById(R.id.SettingLayout).performClick();
        assertFalse(forbidden());
    }

    @Test
    public void aThemeSwatchStoresTheThemeAndReloads() {
        ActSetting setting = openFromShelf(R.id.btnSetting, ActSetting.class);
        GridView grid = setting.findViewById(R.id.gvItems);
        View picker = null;
        for (int i = 0; picker == null; i++) {
            View view = grid.getAdapter().getView(i, null, grid);
            if (view.findViewById(R.id.btnTheme3) != null) picker = view;
        }
        assertEquals(View.VISIBLE, picker.findViewById(R.id.vThemeDefault).getVisibility());
        picker.findViewById(R.id.btnTheme3).performClick();
        assertEquals(4, SettingsStore.getInstance().getInt("UI.CurrentTheme", 0));
        assertEquals(4, SettingsStore.getInstance().getInt("UI.LastNotNightTheme", 0));
        assertEquals(R.style.AppTheme3, AppCommon.getThemeStyle(4));
    }

    @Test
    public void theUpdateRowPromptsOnlyForANewerVersion() {
        ActSetting setting = openFromShelf(R.id.btnSetting, ActSetting.class);
        row(setting, R.string.menu_update).findViewById(R.id.SettingLayout).performClick();
        assertEquals(setting.getString(R.string.toast_no_new_version), toast());

        SettingsStore.getInstance().setInt("Logic.AppStoreVersion", AppCommon.buildNumber + 1);
        row(setting, R.string.menu_update).findViewById(R.id.SettingLayout).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Version 2.72 is available. Update now?", ((TextView) prompt.findViewById(R.id.tvNoticeText)).getText().toString());
        prompt.findViewById(R.id.btnCancel).performClick();
        // Declined: the red dot stays on the row.
        ActSetting again = Robolectric.buildActivity(ActSetting.class).setup().get();
        assertEquals(View.VISIBLE, row(again, R.string.menu_update).findViewById(R.id.ivExistNotify).getVisibility());
    }

    @Test
    public void theReadingHabitsWriteTheKeysTheReaderReads() {
        ActSetting setting = openFromShelf(R.id.btnSetting, ActSetting.class);
        row(setting, R.string.setting_label_reading_habit).findViewById(R.id.SettingLayout).performClick();
        ActReadBehaviourSetting habits = open(shadowOf(setting).getNextStartedActivity(), ActReadBehaviourSetting.class);

        View area = row(habits, R.string.setting_switch_clickarea);
        area.findViewById(R.id.SettingLayout).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        clickMenuItem(menu, habits.getString(R.string.setting_switch_lefthandclick));
        assertEquals(AppCommon.TouchZone.LEFT_HAND.toString(), SettingsStore.getInstance().getString("UI.ClickAreaHabit", ""));
        assertEquals(habits.getString(R.string.setting_switch_lefthandclick), ((TextView) area.findViewById(R.id.labelSelect)).getText().toString());

        row(habits, R.string.setting_switch_turnpageani).findViewById(R.id.SettingLayout).performClick();
        clickMenuItem(ShadowDialog.getLatestDialog(), habits.getString(R.string.setting_switch_turnpageani_v_scroll));
        assertEquals(AppCommon.ScrollMode.VERTICAL_SCROLL.toString(), SettingsStore.getInstance().getString("UI.TurnPageStyle", ""));

        // Signed out, the sync switch asks to sign in.
        row(habits, R.string.setting_switch_auto_sync_read_progress).findViewById(R.id.SettingLayout).performClick();
        assertEquals(habits.getString(R.string.toast_acc_no_signin_yet), toast());
        ActReadBehaviourSetting again = Robolectric.buildActivity(ActReadBehaviourSetting.class).setup().get();
        assertEquals(habits.getString(R.string.setting_switch_turnpageani_v_scroll),
                ((TextView) row(again, R.string.setting_switch_turnpageani).findViewById(R.id.labelSelect)).getText().toString());
    }

    @Test
    public void theVolumeKeySwitchTurnsOnAtTheFirstTap() {
        ActReadBehaviourSetting habits = Robolectric.buildActivity(ActReadBehaviourSetting.class).setup().get();
        View volume = row(habits, R.string.setting_switch_volturnpage);
        assertFalse(((CheckBox) volume.findViewById(R.id.cbtnState)).isChecked());
        volume.findViewById(R.id.SettingLayout).performClick();
        assertTrue(((CheckBox) volume.findViewById(R.id.cbtnState)).isChecked());
        assertEquals(1, SettingsStore.getInstance().getInt("UI.VolumeTurnPage", 0));
    }

    private static void clickMenuItem(Dialog menu, String text) {
        View item = find(menu.getWindow().getDecorView(), text);
        assertNotNull(text, item);
        ((View) item.getParent()).performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void signUpSignInChangePasswordAndSignOut() throws Exception {
        ActSetting setting = openFromShelf(R.id.btnSetting, ActSetting.class);
        row(setting, R.string.setting_next_my_account).findViewById(R.id.SettingLayout).performClick();
        ActAccount signIn = open(shadowOf(setting).getNextStartedActivity(), ActAccount.class);
        signIn.findViewById(R.id.vSignUp).performClick();
        ActAccount signUp = open(shadowOf(signIn).getNextStartedActivity(), ActAccount.class);
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.layoutSignUp).getVisibility());

        type(signUp, R.id.etAccount, "reader@example.org");
        type(signUp, R.id.etPassword, "secret1");
        type(signUp, R.id.etPasswordRepeat, "secret2");
        signUp.findViewById(R.id.btnSignUp).performClick();
        assertEquals(signUp.getString(R.string.toast_acc_twice_password_not_match), toast());

        type(signUp, R.id.etPassword, "secret1");
        type(signUp, R.id.etPasswordRepeat, "secret1");
        signUp.findViewById(R.id.btnSignUp).performClick();
        waitFor(signUp::isFinishing);
        assertEquals(signUp.getString(R.string.toast_acc_signup_ok_and_auto_signin), toast());
        assertTrue(AccountManager.getInstance().isSignedIn());

        ActSetting signedIn = Robolectric.buildActivity(ActSetting.class).setup().get();
        assertEquals("reader@example.org", ((TextView) row(signedIn, R.string.setting_next_my_account).findViewById(R.id.label)).getText().toString());
        row(signedIn, R.string.setting_next_my_account).findViewById(R.id.SettingLayout).performClick();
        ActAccount show = open(shadowOf(signedIn).getNextStartedActivity(), ActAccount.class);
        assertEquals(View.VISIBLE, show.findViewById(R.id.layoutSignOut).getVisibility());
        show.findViewById(R.id.btnModifyPassword).performClick();
        ActAccount modify = open(shadowOf(show).getNextStartedActivity(), ActAccount.class);
        type(modify, R.id.etPassword, "wrong11");
        modify.findViewById(R.id.btnConfirmPassword).performClick();
        assertEquals(modify.getString(R.string.toast_acc_psd_error), toast());
        type(modify, R.id.etPassword, "secret1");
        type(modify, R.id.etNewPassword, "secret9");
        type(modify, R.id.etPasswordRepeat, "secret9");
        modify.findViewById(R.id.btnConfirmPassword).performClick();
        waitFor(modify::isFinishing);
        assertEquals(modify.getString(R.string.toast_acc_psd_modify_ok), toast());

        show.findViewById(R.id.btnSignOut).performClick();
        assertFalse(AccountManager.getInstance().isSignedIn());
        ActAccount again = open(shadowOf(show).getNextStartedActivity(), ActAccount.class);
        type(again, R.id.etAccount, "reader@example.org");
        type(again, R.id.etPassword, "secret1");
        again.findViewById(R.id.btnSignIn).performClick();
        waitFor(() -> again.getString(R.string.toast_acc_psd_error).equals(toast()));
        type(again, R.id.etPassword, "secret9");
        again.findViewById(R.id.btnSignIn).performClick();
        waitFor(again::isFinishing);
        assertEquals(again.getString(R.string.toast_acc_signin_ok), toast());
    }

    @Test
    public void feedbackIsSentToTheGatewayAndTheScreenCloses() throws Exception {
        ActFeedback feedback = openFromShelf(R.id.btnFeedback, ActFeedback.class);
        View send = feedback.findViewById(R.id.actionLayout);
        assertEquals("nothing to send yet", View.GONE, send.getVisibility());
        EditText text = feedback.findViewById(R.id.editText);
        String longText = "The chapter list of The Lantern Road skips chapter 4 and goes straight to 5, please fix it soon thanks";
        text.setText(longText);
        assertEquals("a long message keeps its head", longText.substring(0, 59), text.getText().toString());
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        waitFor(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.toast_feedback_commit), toast());
    }

    @Test
    public void theSchedulerTicksFollowTheAppInFront() {
        SettingsStore ss = SettingsStore.getInstance();
        long before = ss.getLong("UI.ActiveTimeAmount", 0L);
        org.robolectric.android.controller.ActivityController<ActSetting> page = Robolectric.buildActivity(ActSetting.class).setup();
        assertTrue(com.lorsalix.myreader.Driver.NoticeDialogScheduler.isActive());
        page.pause().stop();
        assertFalse(com.lorsalix.myreader.Driver.NoticeDialogScheduler.isActive());
        assertTrue(ss.getLong("UI.ActiveTimeAmount", 0L) >= before);
        assertTrue(ss.getString("Share.ShowRateDlgInfo", "").endsWith(";1;0"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // decodeFile decodes the file
    public void theQRCodeComesFromTheServer() throws Exception {
        java.io.File qr = new java.io.File(AppCommon.appRootDir + "LZReaderQRCode.png");
        qr.delete();
        com.lorsalix.myreader.Driver.ShareDriver.updateQRCode();
        assertTrue(qr.exists());
        java.io.File shipped = new java.io.File("src/main/assets/res/LZReaderQRCode.png");
        assertEquals(shipped.length(), qr.length());
        ActSetting page = Robolectric.buildActivity(ActSetting.class).setup().get();
        com.lorsalix.myreader.Driver.ShareDriver.showShareDialog(page, R.string.menu_share_software, null, null);
        clickMenuItem(ShadowDialog.getLatestDialog(), page.getString(R.string.label_qrcode));
        Dialog code = ShadowDialog.getLatestDialog();
        assertTrue(code.isShowing());
        assertEquals(64, ((android.graphics.drawable.BitmapDrawable) code.findViewById(R.id.ivQRCode).getBackground()).getBitmap().getWidth());
    }

    @Test
    public void aboutShowsTheVersionLinksTheLicenceAndRefreshesItsDebugPanel() {
        SettingsStore ss = SettingsStore.getInstance();
        ActAbout about = openFromShelf(R.id.btnAbout, ActAbout.class);
        assertTrue(((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString().startsWith("Ver 2.71."));
        about.findViewById(R.id.layoutLicenseAgreement).performClick();
        Intent licence = shadowOf(about).getNextStartedActivity();
        assertEquals(ActLicense.class.getName(), licence.getComponent().getClassName());
        assertEquals(AppCommon.licenseAgreementPaths[0], licence.getStringExtra("Url"));

        try {
            for (int i = 0; i < 5; i++) about.findViewById(R.id.imgApp).performClick();
            Dialog token = ShadowDialog.getLatestDialog();
            ((EditText) token.findViewById(R.id.editToken)).setText("filter_intent");
            token.findViewById(R.id.btnOK).performClick();
            // The switch writes the key the app reads.
            assertFalse(ss.getBoolean("Debug.EnableFilterIntent", true));

            for (int i = 0; i < 5; i++) about.findViewById(R.id.imgApp).performClick();
            token = ShadowDialog.getLatestDialog();
            ((EditText) token.findViewById(R.id.editToken)).setText("qawsedrf");
            token.findViewById(R.id.btnOK).performClick();
            TextView debug = about.findViewById(R.id.tvDebugText);
            assertEquals(View.VISIBLE, debug.getVisibility());
            // The app's tick calls the page's onPageReady, which refreshes the panel.
            ss.setLong("UI.ActiveTimeAmount", 3725000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertTrue(debug.getText().toString(), debug.getText().toString().matches("(?s).*UI\\.ActiveTimeAmount: 1:02:0\\d.*"));
        } finally {
            AppCommon.debugMode = false;
        }
    }

    @Test
    public void theGroupLinkCopiesTheIdAndOpensTheJoinPage() {
        SettingsStore.getInstance().setString("Share.QQGroupKey", "k123");
        ActFeedback feedback = openFromShelf(R.id.btnFeedback, ActFeedback.class);
        com.lorsalix.myreader.Driver.ShareDriver.joinQQGroup(feedback, null);
        android.content.ClipboardManager cm = (android.content.ClipboardManager) feedback.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("100200300", cm.getPrimaryClip().getItemAt(0).getText().toString());
        Intent join = shadowOf(feedback).getNextStartedActivity();
        assertTrue(join.getDataString().endsWith("k123"));
    }

    @Test
    public void theCacheRowsResetAndOptimiseTheChapterCache() throws Exception {
        // a found book's chapter, kept where the reader keeps it
        com.lorsalix.myreader.JavaEngine.help.BookshelfHelp.saveChapterInfo("Quiet Harbour", stubs.StubServer.BASE + "site-a/", 0, "Chapter 1", "text");
        ActSetting setting = openFromShelf(R.id.btnSetting, ActSetting.class);
        row(setting, R.string.setting_item_resetcache).findViewById(R.id.SettingLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        // "complete", plus the space freed when the cache held chapters.
        waitFor(() -> toast() != null && toast().startsWith(setting.getString(R.string.toast_cache_reset_complete)));
        assertEquals(View.GONE, setting.findViewById(R.id.loading).getVisibility());
        assertEquals(0, new java.io.File(setting.getFilesDir(), "book_cache").list().length);

        row(setting, R.string.setting_item_optimizecache).findViewById(R.id.SettingLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        waitFor(() -> toast() != null && toast().startsWith(setting.getString(R.string.toast_cache_optimize_complete)));
        waitFor(() -> ActSetting.optimizeThread == null);
        setting.finish();
        assertTrue(setting.isFinishing());
    }

    /** The engine's book list, as it answers negnovellist. */
    private static String engineBooks() {
        try (java.io.InputStream in = new java.net.URL("http://" + com.lorsalix.myreader.AppConfig.SERVER + "negnovellist").openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void optimiseDropsTheBooksOffTheShelfFromTheEngine() throws Exception {
        AppMain.engineStatus = -3; // a fresh process, whatever the last test left
        assertEquals(0, AppMain.getInstance().startEngine());
        AppCommon.CacheItem item = new AppCommon.CacheItem();
        item.filePath = "The Lantern Road";
        item.fileName = "Mei Lin";
        AppMain.getInstance().addBookShelfItem(item);
        AppMain.getInstance().updateBook("The Iron Garden", "Zhou Heng", 2, 40, false);
        assertTrue(engineBooks().startsWith("3\n"));
        ActSetting setting = openFromShelf(R.id.btnSetting, ActSetting.class);
        row(setting, R.string.setting_item_optimizecache).findViewById(R.id.SettingLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        waitFor(() -> ActSetting.optimizeThread == null && engineBooks().equals("1\nThe Lantern Road\nMei Lin\n"));
        assertEquals(2, AppMain.getInstance().getReadInfo("The Iron Garden", "Zhou Heng").chapterIndex);
    }

    @Test
    public void theDeveloperRowsShowInDebugMode() {
        AppCommon.debugMode = true;
        try {
            ActSetting setting = openFromShelf(R.id.btnSetting, ActSetting.class);
            row(setting, R.string.setting_item_statistics).findViewById(R.id.SettingLayout).performClick();
            assertEquals(ActStatistics.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
            row(setting, R.string.setting_switch_debugmode).findViewById(R.id.SettingLayout).performClick();
            assertFalse(AppCommon.debugMode);
            assertEquals(setting.getString(R.string.toast_debug_mode_closed), toast());
        } finally {
            AppCommon.debugMode = false;
        }
    }

    @Test
    public void theHistoryListsTheProfileOpensAddsAndDeletes() throws Exception {
        AppMain app = AppMain.getInstance();
        AccountManager am = AccountManager.getInstance();
        String account = "h" + System.nanoTime() + "@example.org";
        assertEquals(AccountManager.AccountResult.OK, am.signUp(account, "secret1"));
        assertEquals(AccountManager.AccountResult.OK, com.lorsalix.myreader.AppHelper.signInAndSyncProfile(account, "secret1"));
        AppCommon.CacheItem read = new AppCommon.CacheItem();
        read.filePath = "The Lantern Road";
        read.fileName = "Mei Lin";
        app.addBookShelfItem(read);
        app.updateBook("The Lantern Road", "Mei Lin", 2, 0, false);
        AppCommon.CacheItem other = new AppCommon.CacheItem();
        other.filePath = "Quiet Harbour";
        other.fileName = "Ana Ruiz";
        app.addBookShelfItem(other);
        assertEquals(AccountManager.AccountResult.OK, am.syncProfile());
        // Read on another device: in the profile, not on this shelf.
        app.deleteRemoteBook(other);

        ActSetting setting = openFromShelf(R.id.btnSetting, ActSetting.class);
        row(setting, R.string.setting_next_my_read_history).findViewById(R.id.SettingLayout).performClick();
        ActBookReadHistory history = open(shadowOf(setting).getNextStartedActivity(), ActBookReadHistory.class);
        assertEquals("Read history (2)", ((TextView) history.findViewById(R.id.labelCaption)).getText().toString());
        GridView grid = history.findViewById(R.id.gvHistory);
        View first = grid.getAdapter().getView(0, null, grid);
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("The Lantern Road", ((TextView) first.findViewById(R.id.labelBookName)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.btStartRead).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.btAddShelf).getVisibility());

        first.performClick();
        Intent reader = shadowOf(history).getNextStartedActivity();
        assertEquals("com.lorsalix.myreader.Act.ActBookRead", reader.getComponent().getClassName());
        assertEquals("The Lantern Road", reader.getStringExtra("BookName"));

        second.findViewById(R.id.layoutFlag).performClick();
        assertNotNull(app.getBookInfo("Quiet Harbour", "Ana Ruiz", true));
        assertEquals("\"Quiet Harbour\" added to the shelf", toast());

        first.performLongClick();
        clickMenuItem(ShadowDialog.getLatestDialog(), history.getString(R.string.menu_delete_history));
        assertEquals("Read history (1)", ((TextView) history.findViewById(R.id.labelCaption)).getText().toString());
        assertFalse(am.getProfile().getProfiles().containsKey(AppMain.buildKey("The Lantern Road", "Mei Lin")));
    }

    @Test
    public void anEmptyHistoryLinksToTheSearch() {
        String account = "e" + System.nanoTime() + "@example.org";
        assertEquals(AccountManager.AccountResult.OK, AccountManager.getInstance().signUp(account, "secret1"));
        assertEquals(AccountManager.AccountResult.OK, com.lorsalix.myreader.AppHelper.signInAndSyncProfile(account, "secret1"));
        ActBookReadHistory history = openFromShelf(R.id.btnHistory, ActBookReadHistory.class);
        View empty = history.findViewById(R.id.layoutEmptyHistory);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        assertEquals("com.lorsalix.myreader.Act.ActBookSearch", shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertTrue(history.isFinishing());
    }

    @Test
    public void theSyncSwitchUploadsTheReadingProfile() throws Exception {
        String account = "s" + System.nanoTime() + "@example.org";
        assertEquals(AccountManager.AccountResult.OK, AccountManager.getInstance().signUp(account, "secret1"));
        assertEquals(AccountManager.AccountResult.OK, com.lorsalix.myreader.AppHelper.signInAndSyncProfile(account, "secret1"));
        AppCommon.CacheItem book = new AppCommon.CacheItem();
        book.filePath = "Quiet Harbour";
        book.fileName = "Ana Ruiz";
        AppMain.getInstance().addBookShelfItem(book);
        ActReadBehaviourSetting habits = Robolectric.buildActivity(ActReadBehaviourSetting.class).setup().get();
        View sync = row(habits, R.string.setting_switch_auto_sync_read_progress);
        sync.findViewById(R.id.SettingLayout).performClick();
        assertTrue(SettingsStore.getInstance().getBoolean("UI.AutoSyncReadProgress", false));
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        String url = stubs.StubServer.BASE + "account/profile?a=" + java.net.URLEncoder.encode(account, "UTF-8") + "&p=secret1";
        waitFor(() -> {
            try (okhttp3.Response r = client.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
                return r.body().string().contains("Quiet Harbour");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        sync.findViewById(R.id.SettingLayout).performClick();
        assertFalse(SettingsStore.getInstance().getBoolean("UI.AutoSyncReadProgress", true));
    }
}
