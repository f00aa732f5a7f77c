/*
 * Callback set for pop-up ad events such as clicks, impressions, closes and no-ad outcomes.
 */
package com.dordavan.sdk;

public interface PopADListener {
	void adpageClosed();
	
	void networkNotAvailable();
	
	void popADClicked();
	
	void popADClosed();
	
	void popADImpression();
	
	void noAdFound();
}
