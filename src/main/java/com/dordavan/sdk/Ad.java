package com.dordavan.sdk;

import android.content.Context;

import com.jalbedor.sdk.PopAd;

/**
 * The pop-up ads kept for showing, one per kind, in the preferences file "sm_popad".
 */
public class Ad {
	static final String POP_AD_FILE = "sm_popad";

	/** Forgets the kept pop-up ad of this kind (once it was shown). */
	public static void clearPopAd(Context context, PopAd.PopAdType type) {
		context.getSharedPreferences(POP_AD_FILE, Context.MODE_PRIVATE).edit().remove(type.name()).commit();
	}
}
