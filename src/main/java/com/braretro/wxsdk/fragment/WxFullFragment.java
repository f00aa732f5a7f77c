/*
 * Shows a full-screen image ad. It sets the host window's fullscreen flag, stretches the main
 * image over a frame that fills the parent, and overlays a 20dp logo at the bottom left and a
 * 25x13dp label at the bottom right. Unlike the banner and centre variants, this view adds no
 * close icon. Images load through separate ImageLoader instances whose callbacks post to the UI
 * thread through the inherited activity. Tapping the image opens click_url when canClick() allows.
 */
package com.braretro.wxsdk.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.braretro.wxsdk.entity.ParamInfo;
import com.braretro.wxsdk.util.ImageLoadCallback;
import com.braretro.wxsdk.util.ImageLoader;

public class WxFullFragment extends BaseFragment {
	/**
	 * Keeps a reference to the root frame built in onCreateView.
	 */
	private FrameLayout rootLayout;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// A null arguments bundle throws here, and a missing "params" entry makes the image_src
		// read below throw.
		paramInfo = (ParamInfo) getArguments().getSerializable("params");
		// The flag is set on the whole host activity window and is not cleared in this method.
		activity.getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		rootLayout = new FrameLayout(getActivity());
		// RelativeLayout.LayoutParams.MATCH_PARENT is the inherited ViewGroup constant, so this is
		// the same value as FrameLayout's.
		FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootParams);
		rootLayout.setBackgroundColor(Color.TRANSPARENT);

		final ImageView imageView = new ImageView(getActivity());
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(imageParams);
		// Both dimensions match the parent, so FIT_XY stretches the bitmap to the full frame. The
		// image is distorted when its aspect ratio differs from the screen's.
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageLoadCallback imageCallback = new ImageLoadCallback() {
			@Override
			public void onImageLoaded(final Bitmap bitmap) {
				// The bitmap is posted to the UI thread, since the loader's callback thread is not
				// fixed here.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		};
		// Each image has its own loader, so the main image, logo and label can appear in any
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
		// Only vertical gravity is set, so the logo lands at the bottom left, above the stretched
		// image.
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
		FrameLayout.LayoutParams lable_params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Bottom-right placement keeps the label clear of the bottom-left logo.
		lable_params.gravity = Gravity.RIGHT|Gravity.BOTTOM;
		lable_params.width = ImageLoader.dpToPx(getActivity(), 25.0f);
		lable_params.height = ImageLoader.dpToPx(getActivity(), 13.0f);
		view2.setLayoutParams(lable_params);
	
		ImageLoadCallback lableCallback = new ImageLoadCallback() {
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
		new ImageLoader().load(paramInfo.ad_icon).into(lableCallback);
		rootLayout.addView(view2);
		return rootLayout;
	}

}
