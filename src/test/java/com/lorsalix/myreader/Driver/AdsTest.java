package com.lorsalix.myreader.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActBookReadHistory;
import com.lorsalix.myreader.Act.ActBookSearchResult;
import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.Act.ActWebBrowser;
import com.lorsalix.myreader.Act.ActWelcome;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's ads: the configuration, the welcome ad, the list ads and their links. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private int engineStatus;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        engineStatus = AppMain.engineStatus;
        // The app's own refresh of the ad config has ended before a test sets or spoils it.
        AdManager.getInstance().updateThread.join(10000);
    }

    @After
    public void tearDown() {
        // The splashes here restart the engine as a fresh process would; later tests find it as before.
        AppMain.engineStatus = engineStatus;
        AdManager.getInstance().loadConfig();
    }

    /** Runs the main looper, 10 ms of its clock per 20 ms of real time, until done (about 12 s at most). */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
    }

    /** Lets late answers arrive (1 s). */
    private static void runAWhile() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
    }

    /** The splash of a fresh process, whose way ends on the shelf. */
    private static ActivityController<ActWelcome> coldSplash() {
        AppMain.engineStatus = -3;
        return Robolectric.buildActivity(ActWelcome.class).setup();
    }

    private static boolean opened(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    @Test
    public void theWelcomeAdShowsWithItsCountdownThenTheShelf() throws Exception {
        ActWelcome splash = coldSplash().get();
        ViewGroup ad = splash.findViewById(R.id.vCustomADViewGroup);
        TextView remain = splash.findViewById(R.id.tvRemainTime);
        runUntil(() -> remain.getText().length() > 0);
        assertEquals(1, ad.getChildCount());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tvAD).getVisibility());
        assertTrue(remain.getText().toString(), remain.getText().toString().matches("Skip [1-6]"));
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        runUntil(splash::isFinishing);
        assertTrue(opened(splash, ActBookShelf.class));
    }

    @Test
    public void aClickOpensTheAdsLinkAndTheShelfFollowsOnReturn() throws Exception {
        ActivityController<ActWelcome> controller = coldSplash();
        ActWelcome splash = controller.get();
        ViewGroup ad = splash.findViewById(R.id.vCustomADViewGroup);
        runUntil(() -> ad.getChildCount() > 0);
        ad.getChildAt(0).performClick();
        assertTrue(AdManager.adClicked);
        Intent link = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActWebBrowser.class.getName(), link.getComponent().getClassName());
        assertTrue(link.getStringExtra("Url"), link.getStringExtra("Url").startsWith(stubs.StubServer.BASE));
        ActWebBrowser browser = Robolectric.buildActivity(ActWebBrowser.class, link).setup().get();
        controller.pause().stop();

        // The countdown ends while the ad's page is open: the splash waits for the return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(splash.isFinishing());
        controller.restart().resume();
        assertTrue(opened(splash, ActBookShelf.class));
        assertTrue(splash.isFinishing());
        assertFalse(AdManager.adClicked);

        controller.destroy();
        assertTrue("finishBrowser closes the ad's page", browser.isFinishing());
    }

    @Test
    public void aWelcomeAdErrorLeadsOnToTheShelfBeforeTheTimeout() throws Exception {
        // The SDK's setting points its URL list at an address with nothing: the SDK answers fail().
        Context app = AppMain.getInstance();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("com.jalbedor.sdk.URL_LIST", stubs.StubServer.BASE + "smad/none");
        long start = SystemClock.uptimeMillis();
        ActWelcome splash = coldSplash().get();
        runUntil(splash::isFinishing);
        assertTrue(opened(splash, ActBookShelf.class));
        assertTrue(SystemClock.uptimeMillis() - start < 3000);
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.vCustomADViewGroup)).getChildCount());
    }

    @Test
    public void aWelcomeAdTimeoutLeadsOnToTheShelfAndTheLateAdIsDropped() throws Exception {
        AdManager.getInstance().applyConfig("{\"Welcome\": {\"Timeout\": 1, \"Items\": [{\"Id\": \"sm-welcome\", \"Enabled\": true}]}}");
        ActWelcome splash = coldSplash().get();
        runUntil(splash::isFinishing);
        assertTrue(opened(splash, ActBookShelf.class));
        runAWhile();
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.vCustomADViewGroup)).getChildCount());
    }

    @Test
    public void theSearchResultsGetTheirAdAtItsConfiguredPosition() throws Exception {
        Intent intent = new Intent(AppMain.getInstance(), ActBookSearchResult.class).putExtra("SearchText", "lin");
        ActBookSearchResult result = Robolectric.buildActivity(ActBookSearchResult.class, intent).setup().get();
        ListView list = result.findViewById(R.id.gvSearchResultList);
        runUntil(() -> list.getAdapter().getCount() == 3);
        // The shipped "SearchResult" placement: 2 (just past the two books found), then every 8.
        assertNull(list.getAdapter().getView(1, null, list).findViewById(R.id.ivAdImage));
        View ad = list.getAdapter().getView(2, null, list);
        assertTrue(((ImageView) ad.findViewById(R.id.ivAdImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Placeholder ad", ((TextView) ad.findViewById(R.id.tvAdTitle)).getText().toString());
    }

    @Test
    public void theReadHistoryGetsItsAdAtItsConfiguredPosition() throws Exception {
        String account = "ads" + System.nanoTime() + "@example.org";
        assertEquals(AccountManager.AccountResult.OK, AccountManager.getInstance().signUp(account, "secret1"));
        assertEquals(AccountManager.AccountResult.OK, com.lorsalix.myreader.AppHelper.signInAndSyncProfile(account, "secret1"));
        for (String[] book : new String[][]{{"The Lantern Road", "Mei Lin"}, {"Quiet Harbour", "Ana Ruiz"}}) {
            AppCommon.CacheItem item = new AppCommon.CacheItem();
            item.filePath = book[0];
            item.fileName = book[1];
            AppMain.getInstance().addBookShelfItem(item);
        }
        assertEquals(AccountManager.AccountResult.OK, AccountManager.getInstance().syncProfile());
        ActBookReadHistory history = Robolectric.buildActivity(ActBookReadHistory.class).setup().get();
        GridView grid = history.findViewById(R.id.gvHistory);
        runUntil(() -> grid.getAdapter().getCount() == 3);
        // The shipped "ReadHistory" placement: 2, then every 9.
        assertNull(grid.getAdapter().getView(1, null, grid).findViewById(R.id.ivAdImage));
        assertTrue(((ImageView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.ivAdImage)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void listAdsLoadForTheSlotsAheadOfTheVisibleRowsAndOpenTheirLink() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<AdManager.LoadedAd> loaded = new ArrayList<>();
        AdManager.ListAdLoader library = new AdManager.ListAdLoader(screen, "Library", AdManager.getInstance().libraryAds,
                new AdManager.AdViewCallback() {
                    @Override
                    public View createAdView(View convertView, AdManager.AdType type, int layoutId, int viewType) {
                        return View.inflate(screen, layoutId, null);
                    }

                    @Override
                    public void onAdLoaded(AdManager.LoadedAd ad) {
                        loaded.add(ad);
                    }
                });
        // Rows 0..5 visible: the ads of slots 3 and 13 (the library's: 3, then every 10) load, once each.
        library.prefetchAd(0);
        library.prefetchAd(5);
        library.prefetchAd(2);
        runUntil(() -> loaded.size() == 2);
        runAWhile();
        assertEquals(2, loaded.size());
        assertEquals(new HashSet<>(Arrays.asList(3, 13)), new HashSet<>(Arrays.asList(loaded.get(0).position, loaded.get(1).position)));
        AdManager.LoadedAd third = library.getCached(3);
        assertNull(library.getCached(4));

        AtomicInteger viewType = new AtomicInteger();
        View row = library.createAdView(null, 3, third, viewType);
        assertTrue(viewType.get() != 0);
        assertTrue(((ImageView) row.findViewById(R.id.ivAdImage)).getDrawable() instanceof BitmapDrawable);
        row.performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActWebBrowser.class.getName(), link.getComponent().getClassName());
        assertEquals(third.link, link.getStringExtra("Url"));
    }

    @Test
    public void aStaleConfigIsReplacedByTheServersAndApplied() throws Exception {
        File file = new File(AppCommon.appRootDir + AppCommon.adConfigPaths[AppCommon.variantIndex]);
        Files.write(file.toPath(), "{\"AdRefreshInterval\": 5}".getBytes(StandardCharsets.UTF_8));
        new File(file.getPath() + ".md5").delete();
        AdManager.getInstance().loadConfig();
        assertEquals(5, AdManager.adRefreshInterval);

        AdManager.getInstance().updateConfig();
        String served = new String(Files.readAllBytes(stubs.StubServer.findFile("res/ADConfigAndroid.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(served, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(served, AdManager.adConfigJson);
        assertEquals(1800000, AdManager.adRefreshInterval);
        assertEquals("sm-search", AdManager.getInstance().searchResultAds.items.get(0).id);
    }

    @Test
    public void listAdsGoAtTheConfiguredPositions() {
        // The shipped configuration: the library's ads at 3, then every 10.
        AdManager.ListAdLoader library = new AdManager.ListAdLoader(Robolectric.buildActivity(Activity.class).get(), "Library",
                AdManager.getInstance().libraryAds, null);
        assertTrue(library.isAdSlot(3));
        assertTrue(library.isAdSlot(13));
        assertTrue(library.isAdSlot(23));
        assertFalse(library.isAdSlot(0));
        assertFalse(library.isAdSlot(8));
        assertFalse(library.isAdSlot(14));
    }

    @Test
    public void aPauseLongerThanTheRefreshIntervalShowsTheSplashAgain() throws Exception {
        AdManager.getInstance().applyConfig("{\"AdRefreshInterval\": 200}");
        ActivityController<ActBookShelf> controller = Robolectric.buildActivity(ActBookShelf.class).setup();
        shadowOf(controller.get()).clearNextStartedActivities();

        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.pause();
        Thread.sleep(300);
        controller.resume();
        Intent splash = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActWelcome.class.getName(), splash.getComponent().getClassName());
        assertEquals("true", splash.getStringExtra("Join"));
    }
}
