package com.jalbedor.sdk;

public class PopAdObject {
	public int width = 0;//图片宽度
	public int height = 0;//图片高度
	public String picSrcOriginal;
	public String picLocalPath;
	public String displayReportUrl;
	public String clickReportUrl;
	public String action;//拨打电话,浏览器打开网页
	public String link;//action对应的内容Extra(电话号码/呼出的url) 
	public String deeplink;//deeplink(直接进入应用详情页的指定指定地址)
	public String dplink;//行业名称(标识对应的action以及link) 
	public PopAd.PopAdType adType;
	public long expired;
	public String page;
	public String publisherId;
	public String pvid; 
	public  static   String downloadstart1;//：下载开始上报URL（若有）
	public static String downloadcomplete1;//：下载结束上报URL（若有）
	public static String installstart1;//：安装开始上报URL（若有）
	public static String installcomplete1;//：安装结束上报URL（若有）
	
	public String downloadstart;//：下载开始上报URL（若有）
	public String downloadcomplete;//：下载结束上报URL（若有）
	public String installstart;//：安装开始上报URL（若有）
	public String installcomplete;//：安装结束上报URL（若有）
}
