package com.braretro.wxsdk.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.braretro.wxsdk.entity.ParamInfo;

/**
 * Base of the wx image-ad fragments: the ad's ParamInfo, the host activity (set on attach, before
 * onCreateView), and the click and close actions.
 */
public class BaseFragment extends Fragment {
	protected ParamInfo paramInfo;
	protected Activity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * An ad is clickable when it has a page to open.
	 */
	protected boolean canClick() {
		return paramInfo != null && !TextUtils.isEmpty(paramInfo.click_url);
	}

	/**
	 * Opens the URL in the device's browser.
	 */
	protected void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the ad's fragment from its host.
	 */
	protected void closeAd() {
		if (isAdded()) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
