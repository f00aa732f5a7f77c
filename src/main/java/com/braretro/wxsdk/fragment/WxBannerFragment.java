/*
 * Builds a banner ad view in code. A full-width frame holds the main image, a 20dp logo at the
 * bottom left, a 25x13dp label at the bottom right and a close icon at the top right. The three
 * remote images load through separate ImageLoader instances, and each callback posts its bitmap to
 * the UI thread through the inherited activity. Tapping the main image opens click_url when
 * canClick() allows; the close icon calls closeAd(). The arguments bundle must hold a Serializable
 * ParamInfo under "params".
 */
package com.braretro.wxsdk.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.braretro.wxsdk.entity.ParamInfo;
import com.braretro.wxsdk.util.ImageLoadCallback;
import com.braretro.wxsdk.util.ImageLoader;

public class WxBannerFragment extends BaseFragment {
	@Override
	public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
		// A null arguments bundle throws here. A missing "params" entry leaves paramInfo null, so
		// reading image_src below throws.
		paramInfo = (ParamInfo)getArguments().getSerializable("params");
		FrameLayout rootLayout = new FrameLayout(getActivity());
		FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		rootLayout.setLayoutParams(rootParams);
		
		final ImageView imageView = new ImageView(getActivity());
		// These RelativeLayout params are converted by FrameLayout on addView, keeping width and
		// height; gravity then defaults to top-left.
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(imageParams);
		// With full width and WRAP_CONTENT height, adjustViewBounds lets the height follow the
		// bitmap's aspect ratio, and FIT_XY fills the resulting bounds.
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		ImageLoadCallback imageCallback = new ImageLoadCallback() {
			@Override
			public void onImageLoaded(final Bitmap bitmap) {
				// The setter is posted to the UI thread because the loader's callback thread is
				// not fixed here and views may only change on the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		};
		// Each image uses its own loader, so the main image, logo and label can appear in any
		// order.
		new ImageLoader().load(paramInfo.image_src).into(imageCallback);
		
		rootLayout.addView(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClick()) {
					openUrl(paramInfo.click_url);
				}
			}
		});
		
		final ImageView view1 = new ImageView(getActivity());
		FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		logoParams.gravity = Gravity.BOTTOM;
		logoParams.width = ImageLoader.dpToPx(getActivity(), 20.0f);
		logoParams.height = ImageLoader.dpToPx(getActivity(), 20.0f);
		view1.setLayoutParams(logoParams);
		ImageLoadCallback logoCallback = new ImageLoadCallback() {
			@Override
			public void onImageLoaded(final Bitmap bitmap) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view1.setImageBitmap(bitmap);
					}
				});
			}
		};
		new ImageLoader().load(paramInfo.ad_logo).into(logoCallback);
		rootLayout.addView(view1);
		
		final ImageView view2 = new ImageView(getActivity());
		FrameLayout.LayoutParams label_params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		label_params.gravity = Gravity.RIGHT|Gravity.BOTTOM;
		label_params.width = ImageLoader.dpToPx(getActivity(), 25.0f);
		label_params.height = ImageLoader.dpToPx(getActivity(), 13.0f);
		view2.setLayoutParams(label_params);
		
		ImageLoadCallback labelCallback = new ImageLoadCallback() {
			@Override
			public void onImageLoaded(final Bitmap bitmap) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view2.setImageBitmap(bitmap);
					}
				});
			}
		};
		new ImageLoader().load(paramInfo.ad_icon).into(labelCallback);
		rootLayout.addView(view2);
		
		final ImageView view3 = new ImageView(getActivity());
		FrameLayout.LayoutParams colseParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Only horizontal gravity is set, so the close icon sits at the top right. It is added
		// last, so FrameLayout draws it above the main image it overlaps.
		colseParams.gravity = Gravity.RIGHT;
		view3.setLayoutParams(colseParams);
		// The close bitmap is set at once, without a network load or UI-thread post.
		view3.setImageBitmap(ImageLoader.getCloseBitmap(getActivity()));
		rootLayout.addView(view3);
		view3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeAd();
			}
		});
		return rootLayout;
	}
	
}
