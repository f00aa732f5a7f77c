package com.lorsalix.myreader.Act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestHost;
import com.lorsalix.myreader.core.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    private static void firstRunDone() {
        SettingsStore.getInstance().setBoolean("UI.ShowLicense" + AppCommon.buildNumber, true);
        SettingsStore.getInstance().setBoolean("UI.ShowSelectSexAct" + AppCommon.buildNumber, true);
    }

    @Test
    public void theSplashLeadsToTheShelf() throws Exception {
        ActWelcome welcome = Robolectric.buildActivity(ActWelcome.class).setup().get();
        Intent next = null;
        // The welcome ad's countdown (5 s in the shipped ad config) runs first.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(welcome).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(ActBookShelf.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        assertEquals(0, AppMain.engineStatus);
        assertTrue(com.lorsalix.myreader.AppConfig.SERVER.matches("127\\.0\\.0\\.1:\\d+/"));
    }

    @Test
    public void skipOnTheWelcomeAdLeavesTheSplash() throws Exception {
        ActWelcome welcome = Robolectric.buildActivity(ActWelcome.class).setup().get();
        android.widget.TextView remain = welcome.findViewById(R.id.tvRemainTime);
        for (int i = 0; i < 30 && !remain.getText().toString().startsWith("Skip"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(remain.getText().toString().startsWith("Skip"));
        welcome.findViewById(R.id.layoutRemainTime).performClick();
        // The clock stands still from here, so the countdown cannot be what leaves.
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            next = shadowOf(welcome).getNextStartedActivity();
        }
        assertEquals(ActBookShelf.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void lowDiskSpaceHoldsTheSplashOnItsNotice() {
        AppMain.engineStatus = -3; // a fresh process: the engine is not up yet
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000, 10, 10);
        ActWelcome welcome = Robolectric.buildActivity(ActWelcome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        notice.findViewById(R.id.btnOK).performClick();
        assertFalse(notice.isShowing());
    }

    @Test
    public void theFirstRunShowsTheLicenceThenTheChannelPicker() {
        ActBookShelf shelf = Robolectric.buildActivity(ActBookShelf.class).setup().get();
        // The most recent start comes first: the picker opens over the licence.
        assertEquals(ActSelectSex.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        Intent licence = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActLicense.class.getName(), licence.getComponent().getClassName());
        assertEquals(AppCommon.licenseAgreementPaths[0], licence.getStringExtra("Url"));
        // The licence shows once; the picker until it is answered.
        ActBookShelf again = Robolectric.buildActivity(ActBookShelf.class).setup().get();
        assertEquals(ActSelectSex.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void pickingAChannelPutsItsBooksOnTheShelf() {
        ActSelectSex pick = Robolectric.buildActivity(ActSelectSex.class).setup().get();
        pick.findViewById(R.id.imFemale).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("Female", SettingsStore.getInstance().getString("Logic.UserSex", ""));
        assertEquals(1, shadowOf(pick).getResultIntent().getIntExtra("length", 0));
        assertEquals("Quiet Harbour", AppMain.getInstance().getBooks(false, null).get(0).filePath);
    }

    @Test
    public void theShelfOpensABookAndRemovesOne() {
        firstRunDone();
        AppCommon.CacheItem item = new AppCommon.CacheItem();
        item.filePath = "The Lantern Road";
        item.fileName = "Mei Lin";
        item.width = 5;
        assertTrue(AppMain.getInstance().addBookShelfItem(item));
        assertFalse("a book is on the shelf once", AppMain.getInstance().addBookShelfItem(item));
        AppMain.getInstance().updateBook("The Lantern Road", "Mei Lin", 2, 40, false);

        ActivityController<ActBookShelf> controller = Robolectric.buildActivity(ActBookShelf.class).setup();
        ActBookShelf shelf = controller.get();
        ListView list = shelf.findViewById(R.id.lvBooks);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("Chapter 3 of 5", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.labelProgress)).getText().toString());

        assertTrue(shadowOf(list).performItemClick(0));
        Intent read = shadowOf(shelf).getNextStartedActivity();
        assertEquals("com.lorsalix.myreader.Act.ActBookRead", read.getComponent().getClassName());
        assertEquals("The Lantern Road", read.getStringExtra("BookName"));
        assertEquals("Mei Lin", read.getStringExtra("BookAuthor"));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(AppMain.getInstance().getBooks(false, null).isEmpty());
    }

    @Test
    public void toastsReachTheBoundService() {
        AppCommon.showToast("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theConfigLoadSetsItsKeys() {
        SettingsStore ss = SettingsStore.getInstance();
        assertTrue(ss.getBoolean("JavaEngineEnable", false));
        assertEquals("100200300", ss.getString("Share.QQGroupID", ""));
        assertEquals(271, ss.getInt("Logic.AppStoreVersion", 0));
    }
}
