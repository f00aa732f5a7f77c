/*
 * Builds a centred ad in code. A transparent RelativeLayout fills the screen, and inside it a
 * full-width frame is centred. The frame holds the main image with a 20dp logo at the bottom left,
 * a 25x13dp label at the bottom right and a close icon at the top right. Remote images arrive
 * through ImageLoader callbacks that post to the UI thread through the inherited activity. Tapping
 * the image opens click_url when canClick() allows, and the close icon calls closeAd(). The
 * arguments must carry a Serializable ParamInfo under "params".
 */
package com.braretro.wxsdk.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

public class WxCenterFragment extends BaseFragment {
	boolean isShown = false;
	long startTime = 0;
	long endTime = 0;

	@Override
	public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
		// With a null bundle this throws, and a missing "params" entry leaves paramInfo null, so
		// the image_src read below fails.
		paramInfo = (ParamInfo) getArguments().getSerializable("params");
		final WindowManager windowManager = getActivity().getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		final int w = metrics.widthPixels;
		int login_h = metrics.heightPixels;
		
		RelativeLayout rootLayout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootParams);
		// Transparency lets content behind the fragment show above and below the centred ad frame.
		rootLayout.setBackgroundColor(Color.TRANSPARENT);

		// 上层adlayout
		FrameLayout adLayout = new FrameLayout(getActivity());
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The frame is full width with wrapped height, so centring in the parent places it in the
		// middle vertically.
		adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		adLayout.setLayoutParams(adParams);

		final ImageView imageView = new ImageView(getActivity());
		// Inside the FrameLayout these RelativeLayout params are converted on addView; width and
		// height stay, and gravity defaults to top-left.
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(imageParams);
		// adjustViewBounds with wrapped height makes the frame as tall as the bitmap's aspect
		// ratio at full width, which sets the ad frame's height too.
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageLoadCallback imageCallback = new ImageLoadCallback() {
			@Override
			public void onImageLoaded(final Bitmap bitmap) {
				// The bitmap is handed to the UI thread, since the loader's callback thread is not
				// fixed here.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		};
		// Three independent loaders run, so the image, logo and label can fill in any order.
		new ImageLoader().load(paramInfo.image_src).into(imageCallback);
		adLayout.addView(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// canClick() decides whether this tap may open the URL.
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
		adLayout.addView(view1);
		
		final ImageView view2 = new ImageView(getActivity());
		FrameLayout.LayoutParams label_params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Bottom-right placement keeps the label from covering the logo at the bottom left.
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
		adLayout.addView(view2);
		
		final ImageView view3 = new ImageView(getActivity());
		FrameLayout.LayoutParams colseParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// With only RIGHT set, the icon sits at the top right. Added last, it is drawn above the
		// image.
		colseParams.gravity = Gravity.RIGHT;
		view3.setLayoutParams(colseParams);
		view3.setImageBitmap(ImageLoader.getCloseBitmap(getActivity()));
		adLayout.addView(view3);
		
		view3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAd();
			}
		});
		
		// The ad frame is the root's only child; the centring rule above applies only once it is
		// attached here.
		rootLayout.addView(adLayout);
		return rootLayout;
	}
}
