package com.jalbedor.sdk;

import java.util.List;

/**
 * One parsed ad reply (see RequestGeneralAd.parse).
 */
public class AdResponse {
	private int action;
	private String isShowCloseButton;
	private int isShow;
	private int isSmartShow;
	private String url;
	private String proverb;
	private int syncAfter;
	private int type;
	private String deeplink;
	private String clickType;
	private String clickUrl;
	private String closeButtonLocation;
	private int bannerHeight;
	private int bannerWidth;
	private String webViewActivityCloseButtonLocation;
	private int webViewActivityHasHead;
	private String pvid;

	public List<String> downloadstart;
	public List<String> downloadcomplete;
	public List<String> installstart;
	public List<String> installcomplete;
	public List<String> deeplinkreports;

	public int getAction() { return action; }
	public void setAction(int action) { this.action = action; }
	public String getIsShowCloseButton() { return isShowCloseButton; }
	public void setIsShowCloseButton(String isShowCloseButton) { this.isShowCloseButton = isShowCloseButton; }
	public int getIsShow() { return isShow; }
	public void setIsShow(int isShow) { this.isShow = isShow; }
	public int getIsSmartShow() { return isSmartShow; }
	public void setIsSmartShow(int isSmartShow) { this.isSmartShow = isSmartShow; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getProverb() { return proverb; }
	public void setProverb(String proverb) { this.proverb = proverb; }
	public int getSyncAfter() { return syncAfter; }
	public void setSyncAfter(int syncAfter) { this.syncAfter = syncAfter; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getDeeplink() { return deeplink; }
	public void setDeeplink(String deeplink) { this.deeplink = deeplink; }
	public String getClickType() { return clickType; }
	public void setClickType(String clickType) { this.clickType = clickType; }
	public String getClickUrl() { return clickUrl; }
	public void setClickUrl(String clickUrl) { this.clickUrl = clickUrl; }
	public String getCloseButtonLocation() { return closeButtonLocation; }
	public void setCloseButtonLocation(String closeButtonLocation) { this.closeButtonLocation = closeButtonLocation; }
	public int getBannerHeight() { return bannerHeight; }
	public void setBannerHeight(int bannerHeight) { this.bannerHeight = bannerHeight; }
	public int getBannerWidth() { return bannerWidth; }
	public void setBannerWidth(int bannerWidth) { this.bannerWidth = bannerWidth; }
	public String getWebViewActivityCloseButtonLocation() { return webViewActivityCloseButtonLocation; }
	public void setWebViewActivityCloseButtonLocation(String location) { this.webViewActivityCloseButtonLocation = location; }
	public int getWebViewActivityHasHead() { return webViewActivityHasHead; }
	public void setWebViewActivityHasHead(int hasHead) { this.webViewActivityHasHead = hasHead; }
	public String getPVID() { return pvid; }
	public void setPVID(String pvid) { this.pvid = pvid; }
}
