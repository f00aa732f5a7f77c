package com.jalbedor.sdk;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An info (in-feed image) ad at one ad location. loadAd takes the info-ad address (iurl) from the
 * URL list, asks for the ad through RequestGeneralAd and gives the answer to an InfoCallBack on
 * the main thread through SdkHandler.
 */
public class InfoAd {

	/** One answer: code 0 with the ads to show, or another code when the server has none. */
	public static class InfoItem {
		public int code;
		public String pvid;
		public List<AdItem> ads;

		public static class AdItem {
			/** The ad's image. */
			public String src;
			/** Where a click leads. */
			public String link;
			/** The ad's line of text. */
			public String title;
			/** "InApp" (the SDK's landing page) or "Browser". */
			public String clickType;
			public String deeplink;
		}
	}

	private final Context context;
	private final String lid;

	public InfoAd(Context context, String lid) {
		this.context = context.getApplicationContext();
		this.lid = lid;
	}

	/** Asks for one ad in the background; callBack gets success(item) or fail(). */
	public void loadAd(final InfoCallBack callBack) {
		final SdkHandler handler = new SdkHandler();
		new Thread() {
			public void run() {
				SdkHandler.ResBean bean = handler.new ResBean();
				bean.infoCallBack = callBack;
				int what = 0;
				try {
					URLListContent urls = URLUtils.getURLList(context, System.currentTimeMillis(),
							Utils.getDefaultUserAgentString(context));
					if (urls != null && !TextUtils.isEmpty(urls.iurl)) {
						AdResponse response = (AdResponse) new RequestGeneralAd().sendRequest(
								new AdRequest(urls.iurl, lid), context);
						if (response != null) {
							bean.infoItem = toInfoItem(response);
							what = 1;
						}
					}
				} catch (Exception e) {
					LogUtils.e(LogUtils.ADTAG, "info ad request failed: " + e);
				}
				Message msg = handler.obtainMessage();
				msg.what = what;
				msg.obj = bean;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/** The ad as an item: code 0 with one ad when the server says to show it and names its image. */
	static InfoItem toInfoItem(AdResponse response) {
		InfoItem item = new InfoItem();
		item.pvid = response.getPVID();
		item.ads = new ArrayList<InfoItem.AdItem>();
		if (response.getIsShow() != 1 || TextUtils.isEmpty(response.getUrl())) {
			item.code = 1;
			return item;
		}
		InfoItem.AdItem ad = new InfoItem.AdItem();
		ad.src = response.getUrl();
		ad.link = response.getClickUrl();
		ad.title = response.getProverb();
		ad.clickType = response.getClickType();
		ad.deeplink = response.getDeeplink();
		item.ads.add(ad);
		return item;
	}
}
