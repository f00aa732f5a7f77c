package com.lorsalix.myreader.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.Act.ActWelcome;
import com.lorsalix.myreader.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's ads (issue 8): the configuration, the welcome ad, the list ads and their links. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        AdManager.getInstance().loadConfig();
    }

    private static AdManager.AdLoadTask3 loader(Activity activity, String page, AdManager.AdQueue queue) {
        return new AdManager.AdLoadTask3(activity, page, queue, new AdManager.AdViewCallback() {
            @Override
            public View createAdView(View convertView, AdManager.AdType type, int layoutId, int viewType) {
                return View.inflate(activity, layoutId, null);
            }

            @Override
            public void onAdLoaded2(AdManager.AdItem2 ad) {
            }
        });
    }

    @Test
    public void aStaleConfigIsReplacedByTheServersAndApplied() throws Exception {
        File file = new File(AdManager.configPath());
        // The refresh that getInstance starts has fetched the file (the first time) before it is spoiled here.
        AdManager.getInstance();
        for (int i = 0; i < 50 && !file.exists(); i++) Thread.sleep(100);
        Files.write(file.toPath(), "{\"AdRefreshInterval\": 5}".getBytes(StandardCharsets.UTF_8));
        new File(file.getPath() + ".md5").delete();
        AdManager.getInstance().loadConfig();
        assertEquals(5, AdManager.adRefreshInterval);

        AdManager.getInstance().updateConfig();
        String served = new String(Files.readAllBytes(stubs.StubServer.findFile("res/ADConfigAndroid.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(served, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(served, AdManager.adTag);
        assertEquals(1800000, AdManager.adRefreshInterval);
        assertEquals("sm-search", AdManager.getInstance().bottomAds.items.get(0).id);
    }

    @Test
    public void listAdsGoAtTheConfiguredPositions() {
        // The shipped configuration: the library's ads at 3, then every 10.
        AdManager.AdLoadTask3 library = loader(Robolectric.buildActivity(Activity.class).get(), "Library",
                AdManager.getInstance().secondaryQueue);
        assertTrue(library.isAdSlot(3));
        assertTrue(library.isAdSlot(13));
        assertTrue(library.isAdSlot(23));
        assertFalse(library.isAdSlot(0));
        assertFalse(library.isAdSlot(8));
        assertFalse(library.isAdSlot(14));
    }

    @Test
    public void aPauseLongerThanTheRefreshIntervalShowsTheSplashAgain() throws Exception {
        AdManager.getInstance();
        // The app's own refresh of the ad config must not overwrite the one set here.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AdConfigUpdateThread")) t.join(10000);
        }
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
