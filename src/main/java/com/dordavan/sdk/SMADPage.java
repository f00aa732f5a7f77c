/*
 * Shows an ad's detail page in a WebView, inside a layout built in code: a blue top bar with a
 * close button and a title, above a web area that holds the page, a retry panel and a floating
 * close button. onCreate first reads the from, pushid, pvid and objid extras into fields. It then
 * picks a setup path by the intent action: ACTION_VIEW takes the URL from the intent data and
 * always shows the top bar, while any other action takes the "REDIRECT_URI" extra and the has_head
 * flag. Both paths build the views with initializeLayout before initialEvents wires the listeners
 * and loads the page, because initialEvents uses those views. Closing with either button or with
 * back sends a broadcast chosen by from, then finishes with RESULT_OK.
 */
package com.dordavan.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.jalbedor.sdk.LogUtils;
import com.jalbedor.sdk.URLListContent;
import com.jalbedor.sdk.URLUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 广告详情页
 * 
 */
public class SMADPage extends Activity {

	/**
	 * Extra key whose value is read into mADPParam and passed on to the download call.
	 */
	public static final String ADP_PARAM_KEY = "adp_param_key";
	
	/**
	 * Extra key whose value is read into locationID and passed on to the download call.
	 */
	public static final String LOCATION_ID_KEY = "location_id_key";
	
	public static final String URL_EXTRA = "extra_url";
	
	public static final String PROVERB_STRING = "proverb_string";
	
	/**
	 * Int extra read as interactType on the non-VIEW path; when it is missing the value is 0, so
	 * the floating close button shows instead of the top bar.
	 */
	public static final String HAS_HEAD_EXTRA = "has_head";
	
	/**
	 * String extra that picks the corner of the floating close button (LB, LT, RB or RT). It is
	 * applied only when interactType is 0.
	 */
	public static final String CLOSE_BTN_LOCATION = "close_btn_location";
	
	private LinearLayout rootLayout;
	private RelativeLayout top_bar;
	private WebView webView;
	private ImageView closeButton_Topbar;
	private TextView titleTextView;
	private ImageView closeBtn_webview;
	private View rootView;
	
	private TextView refreshTextView;
	private TextView noNetWorkTextView;
	private LinearLayout noNetWorkLayout;
	/**
	 * Loaded after a load error to clear the failed page, and by the retry link when no URL was
	 * given.
	 */
	private static final String blankURL = "about:blank";

	private static final String NO_NETWORK_MESSAGE = "网络信号不佳，无法打开网页";
	private static final String REFRESH_WEB_PAGE = "点我重新加载";
	
	/**
	 * Set in onCreate only after setup has run; only the download listener reads it, and that
	 * listener fires after onCreate returns.
	 */
	private String mADPParam;
	private String locationID;
	private String url ;
	
	/**
	 * Picks the close broadcast: "pop" and "banner" each have their own action, and any other
	 * value sends none.
	 */
	private String from ;
	/**
	 * pushId wins over pvid when filling the injected script, while logActivityLoadFinish checks
	 * pvid first.
	 */
	private String pushId;
	private String pvid;
	private String objid;
	
	/**
	 * Path for ACTION_VIEW intents. The page URL comes from the intent data, or is null when there
	 * is none, and interactType is fixed at 1, so the top bar shows whatever the extras say.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initailizeWebBrowser(Intent redirectIntent){
		Uri uri = redirectIntent.getData();
		initializeLayout();
		
		setContentView(rootLayout);
		
		initialEvents(1, uri != null ? uri.toString() : null);
	}
	
	// interactType 1 shows the top bar, 0 shows the floating close button over the page
	private void initialEvents(int interactType, String url) {
		View mBar = top_bar;
		//设置关闭按钮显示时机
		rootLayout.postDelayed(new Runnable() {
			// Ten seconds after setup, the top-bar close button is shown even if no title or error
			// has arrived; onReceivedTitle and onReceivedError can show it sooner.
			public void run() {
				closeButton_Topbar.setVisibility(View.VISIBLE);
			}
		}, 10000);
		//标题栏切换
		if (interactType == 1) {
			mBar.setVisibility(View.VISIBLE);
			closeBtn_webview.setVisibility(View.GONE);
		}else {
			mBar.setVisibility(View.GONE);
			closeBtn_webview.setVisibility(View.VISIBLE);
		}
		//动态设置关闭按钮位置
        String loLocation = getIntent().getStringExtra(CLOSE_BTN_LOCATION);
        if (interactType == 0 && loLocation != null) {
        	// These fresh params replace the ones set in initializeLayout, so the dip-scaled
        	// margins from there give way to the 5-pixel margins below.
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		if(loLocation.equals("LB")){
    			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		}else if(loLocation.equals("LT")){
    			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		}else if(loLocation.equals("RB")){
    			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		}else if(loLocation.equals("RT")){
    			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		}else{
    			// An unknown code falls back to top-left, the same as LT.
    			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		}
    		params.leftMargin = 5;
    		params.topMargin = 5;
    		closeBtn_webview.setLayoutParams(params);
		}
		//关闭按钮响应
		closeButton_Topbar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Both close buttons take the same three steps in order: broadcast, RESULT_OK with
				// an empty intent, then finish.
				sendClosedBroadCast();

				setResult(Activity.RESULT_OK, new Intent());

				SMADPage.this.finish();
			}
		});

		closeBtn_webview.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				sendClosedBroadCast();

				setResult(Activity.RESULT_OK, new Intent());

				SMADPage.this.finish();
			}
		});
		//WebView响应
		WebSettings webSettings = webView.getSettings();
		// JavaScript must stay on, because the script injected in onPageFinished runs through a
		// javascript: URL.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		// Pages are always fetched from the network and never served from the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//WebClient响应
		webView.setWebViewClient(new WebViewClient(){
			// After a page finishes, gets djs from URLUtils.getURLList and runs it in the page,
			// with each "|||" replaced by a URL-encoded id pair. For example, pushId "a b" gives
			// "pushid=a+b". Nothing runs when djs, pushId and pvid are all empty.
			public void onPageFinished(WebView view, String url) {
			    super.onPageFinished(view, url);
			    // Any exception here, from the lookup or from the encoding, is discarded, so the
			    // page itself stays shown.
			    try {
			    	URLListContent content = URLUtils.getURLList(getApplicationContext(), System.currentTimeMillis(), false, null);
			    	if(content != null && !TextUtils.isEmpty(content.djs))
					{
			    		String djs = content.djs;
			    		if(!TextUtils.isEmpty(pushId))
			    		{
			    			webView.loadUrl("javascript:" + djs.replace("|||", "pushid="+URLEncoder.encode(pushId, "UTF-8")));
			    		}
			    		else if(!TextUtils.isEmpty(pvid))
			    		{
			    			webView.loadUrl("javascript:" + djs.replace("|||", "pvid="+URLEncoder.encode(pvid, "UTF-8")));
			    		}
					}
				} catch (Exception e) {

				}
			}
			
			// On a load error the page is swapped for the blank page and hidden behind the retry
			// panel, and the top-bar close button is forced visible.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				noNetWorkLayout.setVisibility(View.VISIBLE);
				webView.loadUrl(blankURL);
				webView.setVisibility(View.GONE);
				closeButton_Topbar.setVisibility(View.VISIBLE);
			};
			
			// http and https links load in this same WebView. Any other scheme, such as "tel:123",
			// is handed to the system as ACTION_VIEW and also consumed, so the WebView does not
			// load it. A null URL is left to the WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;
				if (url == null) {
					result = false;
				} else {
					Uri uri = Uri.parse(url);
					String host = uri.getHost();
						if (url.startsWith("http:") || url.startsWith("https:")) {
							view.loadUrl(url);
							result = true;
						} else {
							result = true;
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								// When no app handles the scheme, only a warning is logged and the
								// current page stays.
								Log.w("MoPub", ("Unable to start activity for " + url + ". Ensure that your " + "phone can handle this intent."));
							}
						}
				}
				return result;
			}
		});
		//设置下载
		webView.setDownloadListener(new DownloadListener() {
			// An empty URL is ignored. Otherwise the download goes to FileDownloadUtils, a start
			// event is logged in the background, and the page finishes with RESULT_OK; unlike the
			// close buttons, no close broadcast is sent.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				if(TextUtils.isEmpty(url)){
					return;
				}
				// The page's ad kind and the ad's report URLs ("downloadcomplete", "installcomplete" extras) arm its reports.
				FileDownloadUtils.downloadByDownloadManager(getApplicationContext(),url, locationID,mADPParam, "", from,
						getIntent().getStringExtra("downloadcomplete"), getIntent().getStringExtra("installcomplete"));
				// Logging runs on its own thread, off the main thread, so finishing does not wait
				// for it.
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							// A missing pushId is reported as "banner", as logActivityStart does.
							if(!TextUtils.isEmpty(pushId))
							{
								params.add(new BasicNameValuePair("pushid", pushId));
							}else{
								params.add(new BasicNameValuePair("pushid", "banner"));
							}
							params.add(new BasicNameValuePair("action", "downstartindetailpage"));
							LogUtils.sendLogWithoutDeviceInfo(getApplicationContext(), params);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
				setResult(Activity.RESULT_OK, new Intent());

				SMADPage.this.finish();
			}
		});
		//进度变化响应
		webView.setWebChromeClient(new WebChromeClient() {
			// Feeds the window progress bar requested in onCreate. WebView reports 0–100 while
			// setProgress takes 0–10000, hence the factor: 45 becomes 4500. The title reads
			// "Loading..." until progress reaches 100, then shows the page URL.
			public void onProgressChanged(WebView view, int progress) {
			    Activity activity = (Activity)view.getContext();
			    activity.setTitle("Loading...");
			    activity.setProgress(progress * 100);
			
			    if(progress == 100) {
			        activity.setTitle(view.getUrl());
			    }
			}
		
			// The page title replaces the loading text, and the close button is shown as soon as a
			// title arrives.
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleTextView.setText(title);
				closeButton_Topbar.setVisibility(View.VISIBLE);
			}
		});
		
        //Sets whether the DOM storage API is enabled.
        webView.getSettings().setDomStorageEnabled(true);

        // The app-private "database" directory, which getDir creates if it is absent, holds the
        // WebView database files.
        String databasePath = webView.getContext().getDir("database",
                Context.MODE_PRIVATE).getPath();
        //Sets the path to the WebView database files.
        webView.getSettings().setDatabasePath(databasePath);
		
        //load url
        if(url == null)
        {
        	LogUtils.sendLog(getApplicationContext(), "Pop_Up_Web_Load_URL", "load url null");
        }else{
        	LogUtils.sendLog(getApplicationContext(), "Pop_Up_Web_Load_URL", "load url "+url);
        }
		// A null url is passed to loadUrl as is; only the retry link below swaps in blankURL.
		webView.loadUrl(url);
		
		//无网络负载设置
		noNetWorkTextView.setText(NO_NETWORK_MESSAGE);
		refreshTextView.setText(REFRESH_WEB_PAGE);
		// Retry hides the panel and reloads the same url, or the blank page when no url was given.
		refreshTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				noNetWorkLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				if(url == null)
					webView.loadUrl(blankURL);
				else {
					webView.loadUrl(url);
				}
			}
		});
	}

	/**
	 * Builds the whole view tree in code: a vertical root that holds the 54dp top bar, then a
	 * RelativeLayout that stacks the WebView, the retry panel and the floating close button in
	 * that order, so each later child draws over the earlier ones. It only creates views; texts
	 * and listeners are set later by initialEvents.
	 */
	private void initializeLayout() {
		//root
		rootLayout = new LinearLayout(this);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		//标题栏
		top_bar = new RelativeLayout(this);
		top_bar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 54)));
		top_bar.setBackgroundColor(Color.parseColor("#3898f2"));
		//1. close butting in top bar
		closeButton_Topbar = new ImageView(SMADPage.this);
		RelativeLayout.LayoutParams closeButtonParam_topbar = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeButtonParam_topbar.leftMargin = 5;
		closeButtonParam_topbar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		closeButtonParam_topbar.addRule(RelativeLayout.CENTER_VERTICAL);
		closeButton_Topbar.setLayoutParams(closeButtonParam_topbar);
		closeButton_Topbar.setContentDescription(null);
		closeButton_Topbar.setScaleType(ImageView.ScaleType.FIT_XY);
		Bitmap closeBitmap_Topbar = ResUtils.stringtoBitmap(ResUtils.closeBtnImgString);
		closeButton_Topbar.setImageBitmap(closeBitmap_Topbar);
		// Id 10 is what the title's RIGHT_OF rule points at, so the two values must stay equal.
		closeButton_Topbar.setId(10);
		//2. title bar
		titleTextView = new TextView(this);
		RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParam.addRule(RelativeLayout.CENTER_VERTICAL);
		titleParam.leftMargin = (int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 10);
		titleParam.addRule(RelativeLayout.RIGHT_OF, 10);
		titleTextView.setLayoutParams(titleParam);
		titleTextView.setEllipsize(TextUtils.TruncateAt.END);
		titleTextView.setSingleLine(true);
		titleTextView.setText("正在努力加载中...");
		titleTextView.setTextColor(Color.parseColor("#ffffff"));
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleTextView.setMaxEms(10);
		//加入标题栏
		top_bar.addView(closeButton_Topbar);
		top_bar.addView(titleTextView);
		// The top-bar close button starts hidden; it appears after ten seconds, when a title
		// arrives, or on a load error.
		closeButton_Topbar.setVisibility(View.GONE);

		//WebView
		RelativeLayout webViewLayout = new RelativeLayout(this);
		webViewLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		//1. add webView
		webView = new WebView(this);
		RelativeLayout.LayoutParams webViewParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webViewParam);
		//2. add close button in webView
		closeBtn_webview = new ImageView(SMADPage.this);
		RelativeLayout.LayoutParams closeButtonParam_webView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeButtonParam_webView.leftMargin = (int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 5);
		closeButtonParam_webView.topMargin = (int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 5);
		closeButtonParam_webView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		closeButtonParam_webView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeBtn_webview.setLayoutParams(closeButtonParam_webView);
		closeBtn_webview.setContentDescription(null);
		closeBtn_webview.setScaleType(ImageView.ScaleType.FIT_XY);
		Bitmap closeBitmap_webView = ResUtils.stringtoBitmap(ResUtils.closeBtnImgString);
		closeBtn_webview.setImageBitmap(closeBitmap_webView);
		//3. no networkLayout添加到webViewLayout
		noNetWorkLayout = new LinearLayout(SMADPage.this);
		LinearLayout.LayoutParams noNetWorkParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		noNetWorkLayout.setLayoutParams(noNetWorkParam);
		noNetWorkLayout.setOrientation(LinearLayout.VERTICAL);
		// The retry panel starts hidden and is shown only by onReceivedError.
		noNetWorkLayout.setVisibility(View.GONE);
		noNetWorkLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		noNetWorkLayout.setGravity(Gravity.CENTER);

		noNetWorkTextView = new TextView(this);
		LinearLayout.LayoutParams noNetWorkTextParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		noNetWorkTextView.setLayoutParams(noNetWorkTextParam);
		noNetWorkTextView.setTextColor(Color.parseColor("#000000"));   
		noNetWorkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		refreshTextView = new TextView(this);
		LinearLayout.LayoutParams refrensheTextParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		refrensheTextParam.leftMargin = (int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 8);
		refreshTextView.setLayoutParams(refrensheTextParam);
		refreshTextView.setTextColor(Color.parseColor("#4F87E8"));   
		refreshTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		noNetWorkLayout.addView(noNetWorkTextView);
		noNetWorkLayout.addView(refreshTextView);
		//加入webViewLayout
		webViewLayout.addView(webView);
		webViewLayout.addView(noNetWorkLayout);
		// Added last, so it sits above both the page and the retry panel.
		webViewLayout.addView(closeBtn_webview);
		
		rootLayout.addView(top_bar);	
		rootLayout.addView(webViewLayout);
	}
	
	/**
	 * Path for any other intent. The layout is built first, then has_head picks the bar mode (0 by
	 * default, the floating button), and the page URL comes from the "REDIRECT_URI" extra, which
	 * may be null.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initializeWebView(Intent data){
		initializeLayout();
        setContentView(rootLayout);
        
        int interactType = getIntent().getIntExtra(HAS_HEAD_EXTRA, 0);
        String url = data.getStringExtra("REDIRECT_URI");
        initialEvents(interactType, url);
	}

	/**
	 * Reports a showdetail-done event in the background, tagged with pvid if it is set, else with
	 * pushId, else with no id. The list is filled before the thread starts and is not changed
	 * after.
	 */
	private void logActivityLoadFinish(final String pushId, final String pvid) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "showdetail-done"));
		if(!TextUtils.isEmpty(pvid))
		{
			params.add(new BasicNameValuePair("pvid", pvid));
		}else if(!TextUtils.isEmpty(pushId))
		{
			params.add(new BasicNameValuePair("pushid", pushId));
		}
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					LogUtils.sendLogWithoutDeviceInfo(getApplicationContext(), params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Reports a showdetail-start event in the background; an empty pushId is sent as "banner".
	 */
	private void logActivityStart(final String pushId) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "showdetail-start"));
		if(TextUtils.isEmpty(pushId))
		{
			params.add(new BasicNameValuePair("pushid", "banner"));
		}else{
			params.add(new BasicNameValuePair("pushid", pushId));
		}
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					LogUtils.sendLogWithoutDeviceInfo(getApplicationContext(), params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Broadcasts the close only when from is "pop" or "banner", each with its own action; objid
	 * goes along as "objectid" when it is present.
	 */
	private void sendClosedBroadCast() {
		if(!TextUtils.isEmpty(from))
		{
			Intent reportIntent = new Intent();
			if(!TextUtils.isEmpty(objid))
			{
				reportIntent.putExtra("objectid", objid);
			}
			if(from.equals("pop")){
				reportIntent.setAction("addetailclosedforpopad");
				sendBroadcast(reportIntent);
			}else if(from.equals("banner")){
				reportIntent.setAction("addetailclosedforbanner");
				sendBroadcast(reportIntent);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before any content is set, so these calls come ahead
		// of the setup paths that call setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		
		// The id extras are stored before setup, because the listeners wired during setup read
		// these fields.
		Intent data = getIntent();
		if(data.hasExtra("from"))
		{
			from = data.getStringExtra("from");
		}
		if(data.hasExtra("pushid"))
		{
			pushId = data.getStringExtra("pushid");
		}
		if(data.hasExtra("pvid"))
		{
			pvid = data.getStringExtra("pvid");
		}
		if(data.hasExtra("objid"))
		{
			objid = data.getStringExtra("objid");
		}
		
		String action = data.getAction();
		// Only ACTION_VIEW takes the browser path; a null action or any other action takes the
		// extras path.
		if(action != null && action.equals(Intent.ACTION_VIEW))
		{
			initailizeWebBrowser(data);
		}else{
			initializeWebView(data);
		}
		
		mADPParam = getIntent().getStringExtra(ADP_PARAM_KEY);
		locationID = getIntent().getStringExtra(LOCATION_ID_KEY);
    	logActivityStart(pushId);
	}

	/**
	 * Back steps through the WebView history first. Only when no history is left does it
	 * broadcast, set RESULT_OK and finish, and even then the key still goes on to the default
	 * handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			sendClosedBroadCast();

			setResult(Activity.RESULT_OK, new Intent());

			SMADPage.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
