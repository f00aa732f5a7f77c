package com.lorsalix.myreader.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.Act.ActSetting;
import com.lorsalix.myreader.Act.ActWebBrowser;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestHost;
import com.lorsalix.myreader.Driver.AccountManager.AccountResult;
import com.lorsalix.myreader.core.SelfUpdater;
import com.lorsalix.myreader.core.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The rules the account, profile sync, notice scheduler and integrity check rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndNoticeTest {
    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    private static String newAccount() {
        return "r" + System.nanoTime() + "@example.org";
    }

    @Test
    public void eachAccountErrorHasItsResult() {
        AccountManager am = AccountManager.getInstance();
        String account = newAccount();
        assertEquals(AccountResult.ERROR_PARAM, am.signUp("", "secret1"));
        assertEquals(AccountResult.ERROR_ACCOUNT_ILLEGAL, am.signUp("reader", "secret1"));
        assertEquals(AccountResult.ERROR_PASSWORD_ILLEGAL, am.signUp(account, "123"));
        assertEquals(AccountResult.OK, am.signUp(account, "secret1"));
        assertEquals(AccountResult.ERROR_EXIST, am.signUp(account, "secret2"));
        assertEquals(AccountResult.ERROR_NOTEXIST, am.signIn(newAccount(), "secret1"));
        assertEquals(AccountResult.ERROR_PASSWORD, am.signIn(account, "secret2"));
        assertFalse(am.isSignedIn());
        assertEquals(AccountResult.ERROR_HAVENOTSIGNIN, am.changePassword("secret3"));
        SettingsStore.getInstance().setString("Logic.BaseUrl", "http://127.0.0.1:9/");
        assertEquals(AccountResult.ERROR_NETWORKBAD, am.signIn(account, "secret1"));
    }

    @Test
    public void theProfileFollowsTheAccountToAnotherDevice() {
        AppMain app = AppMain.getInstance();
        AccountManager am = AccountManager.getInstance();
        String account = newAccount();
        assertEquals(AccountResult.OK, am.signUp(account, "secret1"));
        assertEquals(AccountResult.OK, AppHelper.signInAndSyncProfile(account, "secret1"));
        AppCommon.CacheItem book = new AppCommon.CacheItem();
        book.filePath = "The Lantern Road";
        book.fileName = "Mei Lin";
        app.addBookShelfItem(book);
        app.updateBook("The Lantern Road", "Mei Lin", 3, 10, false);
        assertEquals(AccountResult.OK, am.syncProfile());

        // Another device: signed out, without the book, signs in again.
        am.signOut();
        assertNull(am.getProfile());
        app.deleteRemoteBook(book);
        assertEquals(AccountResult.OK, AppHelper.signInAndSyncProfile(account, "secret1"));
        String key = AppMain.buildKey("The Lantern Road", "Mei Lin");
        assertTrue(am.getProfile().getProfiles().containsKey(key));
        assertTrue(am.getProfile().getReadProgress().get(key).readTime > 0);

        assertTrue(am.markProfileDeleted("The Lantern Road", "Mei Lin"));
        assertFalse("deleted once", am.markProfileDeleted("The Lantern Road", "Mei Lin"));
        assertEquals(AccountResult.OK, am.syncProfile());
        am.signOut();
        assertEquals(AccountResult.OK, AppHelper.signInAndSyncProfile(account, "secret1"));
        assertFalse(am.getProfile().getProfiles().containsKey(key));
    }

    @Test
    public void theTenthUseOfADayArmsTheRateDialog() {
        SettingsStore ss = SettingsStore.getInstance();
        ss.setString("Share.ShowRateDlgInfo", System.currentTimeMillis() + ";8;0");
        NoticeDialogScheduler.checkShareDialogs();
        assertFalse(ss.getBoolean("Share.NeedShowRateDlg", false));
        NoticeDialogScheduler.checkShareDialogs();
        assertTrue(ss.getBoolean("Share.NeedShowRateDlg", false));
        assertTrue(ss.getString("Share.ShowRateDlgInfo", "").endsWith(";10;1"));
        // Another day starts the count again.
        ss.setBoolean("Share.NeedShowRateDlg", false);
        ss.setString("Share.ShowRateDlgInfo", (System.currentTimeMillis() - 2 * 86400000L) + ";9;0");
        NoticeDialogScheduler.checkShareDialogs();
        assertFalse(ss.getBoolean("Share.NeedShowRateDlg", false));
        assertTrue(ss.getString("Share.ShowRateDlgInfo", "").endsWith(";1;0"));
    }

    @Test
    public void theSchedulerPrefersTheGroupDialogToTheRateDialog() throws Exception {
        SettingsStore ss = SettingsStore.getInstance();
        ActSetting page = Robolectric.buildActivity(ActSetting.class).setup().get();
        ss.setLong("UI.ActiveTimeAmount", 9 * 3600000L);
        ss.setBoolean("Share.NeedShowQQGroupDlg", true);
        ss.setBoolean("Share.NeedShowRateDlg", true);
        java.lang.reflect.Field last = NoticeDialogScheduler.class.getDeclaredField("lastCheckTime");
        last.setAccessible(true);
        last.setLong(null, -1);
        NoticeDialogScheduler.checkAndShowDialogs();
        Dialog shown = null;
        for (int i = 0; i < 200 && shown == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shown = ShadowDialog.getLatestDialog();
        }
        assertNotNull(shown);
        String text = ((TextView) shown.findViewById(R.id.tvNoticeText)).getText().toString();
        assertTrue(text, text.startsWith(page.getString(R.string.widget_tips_qqgroup)));
        assertFalse(ss.getBoolean("Share.NeedShowQQGroupDlg", true));
        assertTrue("the rate dialog waits for a later tick", ss.getBoolean("Share.NeedShowRateDlg", false));
        assertEquals(9 * 3600000L, ss.getLong("UI.ShowNoticeDlgTime", 0L), 60000L);
    }

    @Test
    public void theIntegrityCheckPassesNothing() {
        boolean passed;
        try {
            passed = SelfUpdater.getInstance().checkLegitimacy();
        } catch (Exception e) {
            passed = false;
        }
        assertFalse(passed);
        assertTrue(SettingsStore.getInstance().getLong("LastLegitimacyCheckTime", 0) > 0);
    }

    /** The shelf as the splash opens it after the first run; its onResume runs the integrity check, last run over 36 hours ago. */
    private static ActBookShelf shelf() {
        SettingsStore.getInstance().setLong("LastLegitimacyCheckTime", 0);
        SettingsStore.getInstance().setBoolean("UI.ShowLicense" + AppCommon.buildNumber, true);
        SettingsStore.getInstance().setBoolean("UI.ShowSelectSexAct" + AppCommon.buildNumber, true);
        return Robolectric.buildActivity(ActBookShelf.class).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aFailedIntegrityCheckShowsTheModifiedAppNoticeOnTheNextTick() throws Exception {
        SettingsStore ss = SettingsStore.getInstance();
        java.lang.reflect.Field last = NoticeDialogScheduler.class.getDeclaredField("lastCheckTime");
        last.setAccessible(true);
        last.setLong(null, -1);
        ActBookShelf shelf = shelf();
        waitFor(() -> ss.getBoolean("UI.NeedShowLegitimacyDlg", false));
        // The scheduler's tick (every 10 s) shows the notice once the page is steady, and clears the flag.
        waitFor(() -> !ss.getBoolean("UI.NeedShowLegitimacyDlg", true));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(shelf.getString(R.string.dlg_notice_text_spymodify), ((TextView) notice.findViewById(R.id.tvNoticeText)).getText().toString());
        notice.findViewById(R.id.btnOK).performClick();
        Intent store = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActWebBrowser.class.getName(), store.getComponent().getClassName());
        assertEquals(AppCommon.storeUrls[0], store.getStringExtra("Url"));
    }

    @Test
    public void theGenuineAppDownloadedAfterAFailedCheckIsOfferedForInstall() throws Exception {
        ActBookShelf shelf = shelf();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(shelf.getString(R.string.dlg_notice_text_spymodify), ((TextView) prompt.findViewById(R.id.tvNoticeText)).getText().toString());
        // OK installs the download, which passed the check against Logic.AppStoreMD5.
        assertTrue(new java.io.File(AppCommon.appRootDir + "SelfUpdateDownload/MyReader.apk").exists());
    }
}
