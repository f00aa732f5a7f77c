package com.lorsalix.myreader.Act;

import static com.lorsalix.myreader.Act.BookContentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestHost;
import com.lorsalix.myreader.Driver.NEGInterface;
import com.lorsalix.myreader.UIExt.PullToLoadListView;
import com.lorsalix.myreader.core.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The book library from the shelf's Library button: books by tag, sorting, filters, covers, pages. */
@RunWith(RobolectricTestRunner.class)
public class BookLibraryTest {
    @Before
    public void setUp() throws Exception {
        TestHost.start();
        AppMain.engineStatus = -3; // a fresh process, whatever the last test left
        AppMain.getInstance().startEngine();
        SettingsStore.getInstance().setBoolean("UI.ShowLicense" + AppCommon.buildNumber, true);
        SettingsStore.getInstance().setBoolean("UI.ShowSelectSexAct" + AppCommon.buildNumber, true);
    }

    private static BaseAdapter adapter(PullToLoadListView list) {
        return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The book rows' names, in order; the list ads between them are skipped. */
    private static java.util.List<String> names(PullToLoadListView list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int row = 0; row < adapter(list).getCount(); row++) {
            TextView name = adapter(list).getView(row, null, list).findViewById(R.id.labelBookName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** The process ends: the engine stops, and the next test's application starts it again. */
    @After
    public void tearDown() {
        if (AppMain.engineStatus == 0) NEGInterface.Release();
        AppMain.engineStatus = -3;
    }

    @Test
    public void theLibraryListsTheChannelsBooksSortedAndFiltered() throws Exception {
        ActBookShelf shelf = Robolectric.buildActivity(ActBookShelf.class).setup().get();
        shelf.findViewById(R.id.btnBookLib).performClick();
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActBookLib.class.getName(), intent.getComponent().getClassName());
        assertEquals("Channel for men", intent.getStringExtra("TagName"));

        ActBookLib lib = Robolectric.buildActivity(ActBookLib.class, intent).setup().get();
        PullToLoadListView list = lib.findViewById(R.id.lvBookList);
        // The channel is matched as a substring; neither channel's tag holds the other's.
        waitFor(() -> names(list).size() == 2);
        assertEquals("The Lantern Road", names(list).get(0));
        assertEquals("The Iron Garden", names(list).get(1));
        // The filters: "All" and the related tags without Latin letters.
        LinearLayout filters = lib.findViewById(R.id.gvFilterList);
        assertEquals(3, filters.getChildCount());

        lib.findViewById(R.id.btnMonthValue).performClick();
        waitFor(() -> "The Iron Garden".equals(names(list).get(0)));
        // Binding a row asks the engine for its cover, which the cache then keeps.
        waitFor(() -> AppMain.getInstance().getChapterCache().getCacheStore()
                .get("/negcover?book=The Iron Garden&author=Zhou Heng", null, false) != null);

        for (int i = 0; i < filters.getChildCount(); i++) {
            TextView filter = filters.getChildAt(i).findViewById(R.id.tvFilter);
            if ("科幻".equals(filter.getText().toString())) filters.getChildAt(i).performClick();
        }
        waitFor(() -> names(list).size() == 1);
        assertEquals("The Iron Garden", names(list).get(0));

        SettingsStore.getInstance().setString("Logic.UserSex", "Female");
        ActBookShelf female = Robolectric.buildActivity(ActBookShelf.class).setup().get();
        female.findViewById(R.id.btnBookLib).performClick();
        ActBookLib femaleLib = Robolectric.buildActivity(ActBookLib.class, shadowOf(female).getNextStartedActivity()).setup().get();
        PullToLoadListView femaleList = femaleLib.findViewById(R.id.lvBookList);
        waitFor(() -> names(femaleList).size() == 1);
        assertEquals("Quiet Harbour", names(femaleList).get(0));
    }

    @Test
    public void pagesFollowOnAndASortStartsAgainFromTheTop() throws Exception {
        // Paging alone: no library ads between the rows (AdsTest covers those).
        com.lorsalix.myreader.Driver.AdManager.getInstance();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AdConfigUpdateThread")) t.join(10000);
        }
        com.lorsalix.myreader.Driver.AdManager.getInstance().libraryAds.items.clear();
        AppMain.CacheDb db = AppMain.getInstance().getCacheDb();
        db.db.execSQL("INSERT OR REPLACE INTO tag VALUES(100, 'Paging test')");
        for (int i = 1; i <= 25; i++) {
            db.db.execSQL("INSERT OR REPLACE INTO book VALUES(?, ?, 1, ?, ?, 0, 1)", new Object[]{100 + i, "Page Book " + i, 1000 + i, 100 - i});
            db.db.execSQL("INSERT INTO book_tag VALUES(?, 100)", new Object[]{100 + i});
        }
        ActBookLib lib = Robolectric.buildActivity(ActBookLib.class, new Intent().putExtra("TagName", "Paging test")).setup().get();
        PullToLoadListView list = lib.findViewById(R.id.lvBookList);
        waitFor(() -> names(list).size() == 20);
        assertEquals("Page Book 1", names(list).get(0));

        // The reader scrolls to the end: the next page follows.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        list.setSelection(adapter(list).getCount() - 1);
        waitFor(() -> names(list).size() == 25);
        assertEquals("Page Book 21", names(list).get(20));

        lib.findViewById(R.id.btnWordCount).performClick();
        waitFor(() -> "Page Book 25".equals(names(list).get(0)));
        assertEquals(20, names(list).size());
    }

    @Test
    public void theEngineFetchesCoversThroughTheDriverThatTheDebugPanelLists() throws Exception {
        ActBookShelf shelf = Robolectric.buildActivity(ActBookShelf.class).setup().get();
        shelf.findViewById(R.id.btnBookLib).performClick();
        ActBookLib lib = Robolectric.buildActivity(ActBookLib.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
        PullToLoadListView list = lib.findViewById(R.id.lvBookList);
        waitFor(() -> names(list).size() == 2);
        // The engine fetches the row's cover from the book site through its JNIHttpDriver.
        waitFor(() -> AppMain.getInstance().getChapterCache().getCacheStore()
                .get("/negcover?book=The Lantern Road&author=Mei Lin", null, false) != null);
        AppCommon.debugMode = true;
        try {
            shelf.findViewById(R.id.btnAbout).performClick();
            ActAbout about = Robolectric.buildActivity(ActAbout.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
            String panel = ((TextView) about.findViewById(R.id.tvDebugText)).getText().toString();
            assertTrue(panel, panel.contains("JNIDriver0:\n-m_mapExecute: "));
        } finally {
            AppCommon.debugMode = false;
        }
    }
}
