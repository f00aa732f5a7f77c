/*
 * Shows a pop-up ad in one of two modes: a sized HTML page in a WebView over a dimmed background,
 * or, when the width extra is -1, a full-screen image that closes itself after five seconds.
 * onCreate reads the ad's data from the launching Intent, builds the whole layout in code and logs
 * a "popad-shown" event on a background thread. Every click path (WebView navigation, pages opened
 * as new windows, and image taps) ends in doOpenUrl, which throttles repeat opens and routes the
 * URL to a video player, the SMADPage detail screen or a Play store link. Closes and detail-page
 * results are broadcast with pvid as "objectid"; clicks are broadcast as "popadclicked".
 */
package com.dordavan.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.jalbedor.sdk.LogUtils;
import com.jalbedor.sdk.PopAd;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PopADActivity extends Activity {
	private WebView webView;
	private ImageView imgAdBody;
	private ImageView imgClose;

	/**
	 * Time in ms of the latest doOpenUrl call. It is updated even when that call is suppressed,
	 * and it starts at 0, so the first call always passes the interval check.
	 */
	private long lastOpenUrlTime = 0;
	/**
	 * Minimum gap in ms between two URL opens.
	 */
	private long openUrlInterval = 1000;

	/**
	 * Ad size in dp from the Intent. A width of -1 selects the full-screen image mode. onCreate
	 * may later overwrite width with a pixel value when the ad is too wide for the screen.
	 */
	private int width;
	private int height;
	/**
	 * Width-to-height ratio, used to cut the height in proportion when the width is shrunk to fit
	 * the screen.
	 */
	private float mScale;
	private String page = "";
	/**
	 * Impression id sent as "objectid" in broadcasts and as "pvid" in logs; bannerBroad compares
	 * incoming "adobjectid" against it.
	 */
	private String pvid = "";
	/**
	 * Path of a local image file, used only in image mode; the file is deleted once it has been
	 * decoded.
	 */
	private String picSrc = "";
	private String clickReportUrl = "";
	private String displayReportUrl = "";
	private String link = "";

	/**
	 * Stays FitSize unless the Intent carries "link". FullScreen delays finish in closeActivity
	 * and swallows the back key.
	 */
	private PopAd.PopAdType adType = PopAd.PopAdType.FitSize;

	/* 广播处理器 */
	private ADBroad popADBroad = new ADBroad() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Re-broadcasts the same action with pvid attached as objectid, then closes this
			// pop-up.
			if ("addetailclosedforpopad".equals(action)){
				PopADActivity.this.sendBroadCast("addetailclosedforpopad");
				PopADActivity.this.finish();
			}
		}
	};

	/**
	 * Set by the first doOpenUrl call, so that call sends "popadclicked" once;
	 * shouldOverrideUrlLoading reads it to send the broadcast for later clicks instead.
	 */
	boolean isSendedClicked = false;
	private void doOpenUrl(String url) {
		if (!isSendedClicked) {
			Intent intent = new Intent();
			intent.setAction("popadclicked");
			sendBroadcast(intent);
			isSendedClicked = true;
		}
		long currentTime = System.currentTimeMillis();
		LogUtils.i("AD_LOG_TAG", "currentTime " + currentTime
				+ " lastOpenUrlTime " + lastOpenUrlTime);
		// Throttle example: calls at 0, 500 and 1200 ms. The call at 500 is dropped and resets the
		// timestamp, so the call at 1200 (700 ms later) is dropped too. Steady rapid tapping keeps
		// being ignored.
		if (currentTime - lastOpenUrlTime < openUrlInterval) {
			LogUtils.i("AD_LOG_TAG", "interval too small ,not show");
			lastOpenUrlTime = currentTime;
			return;
		}
		lastOpenUrlTime = currentTime;
		// Only http(s), "apk:" and Play store links are handled; any other scheme is silently
		// ignored.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			// A direct .mp4 link goes to whatever app handles video/mp4, without the click log.
			if (url.endsWith(".mp4")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "video/mp4");
				startActivity(intent);
			} else {
				// Request code 0 routes the detail page's result back to onActivityResult.
				Intent intent = new Intent(this, SMADPage.class);
				intent.putExtra("pvid", pvid);
				intent.putExtra("has_head", 1);
				intent.putExtra("REDIRECT_URI", url);
				intent.putExtra("location_id_key", "demo - test");
				intent.putExtra("from", "pop");
				// The click log is sent on its own thread so the network call does not block
				// opening the detail page.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							List<NameValuePair> postparams = new ArrayList<NameValuePair>();
							postparams.add(new BasicNameValuePair("action",
									"popad-clicked"));
							postparams.add(new BasicNameValuePair("pvid",
									pvid));
							LogUtils.sendLogWithoutDeviceInfo(
									PopADActivity.this, postparams);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				startActivityForResult(intent, 0);
			}
		} else if (url.startsWith("apk:")) {
			// apk: links are not opened here
		} else if (Util.isGooglePlayLink(url)) {
			Util.launchGooglePlay(url, this);
		}
	}

	/**
	 * Broadcasts an action tagged with this ad's pvid as "objectid".
	 */
	private void sendBroadCast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("objectid", pvid);
		sendBroadcast(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the detail page announces both closes, whatever the result code.
		sendBroadCast("addetailclosedforbanner");
		sendBroadCast("popadclosed");
		// Only RESULT_OK closes the pop-up; other results leave it showing.
		switch (resultCode) {
		case RESULT_OK: {
			this.finish();
		}
			break;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered here and unregistered in onDetachedFromWindow, so the receiver lives exactly
		// as long as the window.
		IntentFilter filter = new IntentFilter();
		filter.addAction("clickad");
		// From Android 14 an app's own broadcast needs its receiver marked as not exported.
		if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(bannerBroad, filter, RECEIVER_NOT_EXPORTED);
		else registerReceiver(bannerBroad, filter);
	}
	/**
	 * Exposed to page scripts as SNMIInterface; dismissPop finishes without sending "popadclosed",
	 * unlike closeActivity.
	 */
	class JSInterface {
		public static final String INTERFACE_JS_OBJECT = "SNMIInterface";

		public JSInterface() {
		}

		@JavascriptInterface
		public void dismissPop() {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		this.width = intent.getIntExtra("width", 300);
		this.height = intent.getIntExtra("height", 300);
		// Float cast keeps the fraction; 300 by 200 gives 1.5 rather than 1.
		this.mScale = ((float) width) / height;
		this.page = intent.getStringExtra("page");
		this.pvid = intent.getStringExtra("objectid");
		if (intent.hasExtra("imgsrc"))
			this.picSrc = intent.getStringExtra("imgsrc");
		if (intent.hasExtra("clickreporturl"))
			this.clickReportUrl = intent.getStringExtra("clickreporturl");
		if (intent.hasExtra("displayreporturl"))
			this.displayReportUrl = intent.getStringExtra("displayreporturl");
		// The presence of "link" alone switches the ad to FullScreen behaviour.
		if (intent.hasExtra("link")) {
			adType = PopAd.PopAdType.FullScreen;
			this.link = intent.getStringExtra("link");
		}

		RelativeLayout rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rootLayout.setGravity(Gravity.CENTER);
		rootLayout.setId(100000000);

		imgClose = new ImageView(this);


		RelativeLayout.LayoutParams adViewParams;
		// Image mode: no close button, the image fills the screen, and closeActivity runs after 5
		// s.
		if (width == -1) {
			imgClose.setVisibility(View.GONE);
			this.setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			imgAdBody = new ImageView(this);
			adViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					closeActivity();
				}
			}, 5 * 1000);
		} else {
			webView = new WebView(this);
			rootLayout.setBackgroundColor(Color.BLACK);
			// Alpha 180 of 255 leaves the black backdrop partly see-through.
			rootLayout.getBackground().setAlpha(180);
			// The dp size is converted to pixels here; the fit check further down may replace
			// these params.
			adViewParams = new RelativeLayout.LayoutParams(
					(int) Util.getRawSize(this,
							TypedValue.COMPLEX_UNIT_DIP, width),
					(int) Util.getRawSize(this,
							TypedValue.COMPLEX_UNIT_DIP, height));
			this.setTheme(android.R.style.Theme_Dialog);
			this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);

			adViewParams.topMargin = (int) Util.getRawSize(this,
					TypedValue.COMPLEX_UNIT_DIP, 30);
			adViewParams.bottomMargin = (int) Util.getRawSize(this,
					TypedValue.COMPLEX_UNIT_DIP, 30);
		}

		// The WebView exists only in sized mode, and imgAdBody only in image mode, so exactly one
		// of these two blocks runs.
		if (webView != null) {
			webView.setId(100000);
			webView.setLayoutParams(adViewParams);

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			// Lets window.open and target links reach onCreateWindow instead of being dropped.
			webSettings.setSupportMultipleWindows(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					LogUtils.i("AD_LOG_TAG", "BannerAdView load fail url "
							+ failingUrl);
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// 点击了url即为点击了广告。
					if (isSendedClicked || url.startsWith("apk:")) {
						Intent intent = new Intent();
						intent.setAction("popadclicked");
						sendBroadcast(intent);
					}

					if (!url.startsWith("apk:")) {
						doOpenUrl(url);
					}
					// Returning true stops the WebView from navigating itself; every link leaves
					// through doOpenUrl.
					return true;
				}
			});

			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onCreateWindow(WebView view, boolean isDialog,
											  boolean isUserGesture, final Message resultMsg) {

					// This WebView is never added to the layout; it exists only to capture the
					// first URL the new window starts loading.
					WebView newWebView = new WebView(view.getContext());

					newWebView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
							doOpenUrl(url);
						}
					});
					// Handing the new WebView back through the transport message is what lets the
					// popup window request complete.
					WebView.WebViewTransport t = (WebView.WebViewTransport) resultMsg.obj;
					t.setWebView(newWebView);
					resultMsg.sendToTarget();
					return true;
				}
				// 其他WebChromeClient的方法没有必要实现
			});

			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.addJavascriptInterface(new JSInterface(), JSInterface.INTERFACE_JS_OBJECT);
		}

		if (imgAdBody != null) {
			imgAdBody.setId(100000);
			imgAdBody.setLayoutParams(adViewParams);
			// The bitmap is decoded into memory before the file is deleted below, so the deletion
			// does not affect what is shown.
			Bitmap bmpAdImg = BitmapFactory.decodeFile(this.picSrc);
			imgAdBody.setImageBitmap(bmpAdImg);
			imgAdBody.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Report URLs are joined by the "～" character; blank pieces, including
							// those from an empty string, are skipped.
							String urls[] = clickReportUrl.split("～");
							for (String url : urls) {
								if (url.trim().length() > 0)
									LogUtils.sendReportHttpRequest(
											PopADActivity.this, url);
							}
							// Click reports are sent before the link opens, all on this background
							// thread.
							doOpenUrl(link);
						}
					}).start();
				}
			});

			new Thread(new Runnable() {
				@Override
				public void run() {
					String urls[] = displayReportUrl.split("～");
					for (String url : urls) {
						if (url.trim().length() > 0)
							LogUtils.sendReportHttpRequest(PopADActivity.this,
									url);
					}
				}
			}).start();

			try {
				File img = new File(PopADActivity.this.picSrc);
				if (img.exists())
					img.delete();
			} catch (Exception e) {
			}

			try {
				// Failures in clearing the stored ad are ignored so the pop-up still shows.
				Ad.clearPopAd(PopADActivity.this, PopAd.PopAdType.FullScreen);
			} catch (Exception e) {
			}
		}

		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
				(int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 30),
				(int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 30));

		// A negative right margin pushes the 30 dp close button half outside the ad's right edge.
		imgParams.rightMargin = (int) Util.getRawSize(this,
				TypedValue.COMPLEX_UNIT_DIP, -15);
		imgParams.topMargin = (int) Util.getRawSize(this,
				TypedValue.COMPLEX_UNIT_DIP, 15);
		if (webView != null) {
			imgParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
		} else {
			imgParams.addRule(RelativeLayout.ALIGN_RIGHT, imgAdBody.getId());
		}

		int screenWidth = Util.getScreenWith(this);
		Util.getScreenHeight(this);

		// Example with a 360×240 dp ad, density 3 and a 1080 px screen: 1080 + 45 >= 1080, so
		// width = 1080 − 96 = 984 px and height = 720 − 96/1.5 = 656 px, keeping the 1.5 ratio.
		if ((int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, width)
				+ (int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 15) >= screenWidth) {
			width = screenWidth
					- (int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 32);
			int calcHeight = (int) Util.getRawSize(this,
					TypedValue.COMPLEX_UNIT_DIP, height)
					- (int) (Util.getRawSize(
							this, TypedValue.COMPLEX_UNIT_DIP, 32) / mScale);
			adViewParams = new RelativeLayout.LayoutParams(width, calcHeight);
			adViewParams.topMargin = (int) Util.getRawSize(this,
					TypedValue.COMPLEX_UNIT_DIP, 30);
			adViewParams.bottomMargin = (int) Util.getRawSize(this,
					TypedValue.COMPLEX_UNIT_DIP, 30);
			webView.setLayoutParams(adViewParams);
		}

		// width is never -1 here unless image mode, since the resize above yields a pixel width.
		if (width != -1) {
		imgClose.setLayoutParams(imgParams);
		imgClose.setScaleType(ImageView.ScaleType.FIT_XY);
		imgClose.setImageBitmap(ResUtils
				.stringtoBitmap(ResUtils.popADCloseString));
		imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		}

		
		if (webView != null) {
			// The ad HTML comes inline from the Intent; nothing is fetched by URL.
			webView.loadData(page, "text/html;charset=utf-8", null);
			rootLayout.addView(webView);
		}
		if (imgAdBody != null) {
			rootLayout.addView(imgAdBody);
			imgAdBody.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		if (width != -1) {
		rootLayout.addView(imgClose);
		}

		setContentView(rootLayout);

		// The impression log is sent once per onCreate.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<NameValuePair> postparams = new ArrayList<NameValuePair>();
					postparams.add(new BasicNameValuePair("action",
							"popad-shown"));
					postparams.add(new BasicNameValuePair("pvid", pvid));
					LogUtils.sendLogWithoutDeviceInfo(PopADActivity.this,
							postparams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Announces the close; FullScreen ads wait 1 s before finishing, others finish at once.
	 */
	private void closeActivity() {
		sendBroadCast("popadclosed");
		if (adType.equals(PopAd.PopAdType.FullScreen)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 1000);
		} else
			finish();
	}

	/** 点击广告事件处理 */
	private ClickInvokeBroad bannerBroad = new ClickInvokeBroad() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("adobjectid")) {
				// A "clickad" broadcast for this ad's pvid runs the page's _OnSmClick script;
				// other ads' broadcasts and image mode are ignored.
				if (webView != null && intent.getStringExtra("adobjectid").equals(pvid)) {
					webView.loadUrl("javascript:_OnSmClick()");
				}
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterReceiver(bannerBroad);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always broadcasts "popadclosed", but a FullScreen ad consumes the key and stays
		// open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendBroadCast("popadclosed");
			if (adType == PopAd.PopAdType.FullScreen) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
