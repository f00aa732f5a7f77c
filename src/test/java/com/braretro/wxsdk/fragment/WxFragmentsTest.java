package com.braretro.wxsdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.braretro.wxsdk.entity.ParamInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WxFragmentsTest {
    private Activity activity;
    private String base;

    @Before
    public void setUp() throws Exception {
        base = StubServer.start() + "hoclib/";
        activity = Robolectric.setupActivity(Activity.class);
    }

    private <F extends BaseFragment> F show(F fragment, String clickUrl) {
        ParamInfo params = new ParamInfo();
        params.image_src = base + "ad.png";
        params.ad_logo = base + "logo.png";
        params.ad_icon = base + "logo.png";
        params.click_url = clickUrl;
        Bundle args = new Bundle();
        args.putSerializable("params", params);
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The ad's views in the order the fragment adds them: image, logo, label[, close]. */
    private static ViewGroup adLayout(BaseFragment fragment) {
        ViewGroup root = (ViewGroup) fragment.getView();
        return fragment instanceof WxCenterFragment ? (ViewGroup) root.getChildAt(0) : root;
    }

    private static void awaitImages(ViewGroup ad) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (((ImageView) ad.getChildAt(0)).getDrawable() != null && ((ImageView) ad.getChildAt(1)).getDrawable() != null
                    && ((ImageView) ad.getChildAt(2)).getDrawable() != null)
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("the ad's images did not load");
    }

    /** Shows the fragment's ad, clicks it and checks the click URL is opened. */
    private ViewGroup showAndClick(BaseFragment fragment) throws Exception {
        String landing = base + "landing.html";
        ViewGroup ad = adLayout(show(fragment, landing));
        awaitImages(ad);
        ad.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(landing, opened.getDataString());
        return ad;
    }

    private void close(BaseFragment fragment, ViewGroup ad) {
        ViewGroup root = (ViewGroup) fragment.getView();
        assertNotNull(((ImageView) ad.getChildAt(3)).getDrawable());
        ad.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
        assertNull(root.getParent());
    }

    @Test
    public void bannerShowsItsAdOpensTheClickUrlAndCloses() throws Exception {
        WxBannerFragment fragment = new WxBannerFragment();
        close(fragment, showAndClick(fragment));
    }

    @Test
    public void centerShowsItsAdOpensTheClickUrlAndCloses() throws Exception {
        WxCenterFragment fragment = new WxCenterFragment();
        close(fragment, showAndClick(fragment));
    }

    @Test
    public void fullScreenShowsItsAdOpensTheClickUrlAndHasNoClose() throws Exception {
        WxFullFragment fragment = new WxFullFragment();
        ViewGroup ad = showAndClick(fragment);
        assertEquals(3, ad.getChildCount());
        assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void anAdWithoutAClickUrlOpensNothing() throws Exception {
        ViewGroup ad = adLayout(show(new WxBannerFragment(), null));
        ad.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
