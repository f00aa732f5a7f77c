package com.jalbedor.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * An info (feed) ad as handed to an InfoCallBack.
 */
public class InfoAd {

	public static class InfoItem {
		/** 0 when the server gave an ad. */
		public int code;
		public String pvid;
		public List<AdItem> ads;

		public static class AdItem {
			/** The ad's image. */
			public String src;
			/** Where a click leads. */
			public String link;
			public String title;
		}

		/** The item for one parsed ad reply; code 1 and no ads when the reply held no ad image. */
		static InfoItem from(AdResponse response) {
			InfoItem item = new InfoItem();
			item.pvid = response.getPVID();
			item.ads = new ArrayList<AdItem>();
			if (response.getUrl() == null || response.getUrl().length() == 0) {
				item.code = 1;
				return item;
			}
			AdItem ad = new AdItem();
			ad.src = response.getUrl();
			ad.link = response.getClickUrl();
			ad.title = response.getProverb();
			item.ads.add(ad);
			return item;
		}
	}
}
