package com.dordavan.sdk;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dordavan.down.AdConfig;
import com.dordavan.down.PrefKeys;
import com.dordavan.down.PrefsHelper;

/**
 * Downloads an ad's file (an APK) through the system DownloadManager. The download's file name is
 * kept as the running download (PrefKeys.downPackKey) and data in the preferences file of its
 * download id (keys "data", "lid" for the ad position, "adp" for its parameter), where DataDownLoadReceiver finds them when it completes.
 * A started download arms the completion reports of its ad kind, which DataDownLoadReceiver and
 * DataInstallReceiver send.
 */
public class FileDownloadUtils {

	/**
	 * Returns the download id, or -1 when the download could not be started. kind is the ad kind of
	 * the page that started it (its "from": "splash", "info", "pop" or "banner"); downloadUrls and
	 * installUrls are the ad's report URLs (joined with "～"), null where the ad gives none.
	 */
	public static long downloadByDownloadManager(Context context, String url, String locationId,
			String adpParam, String data, String kind, String downloadUrls, String installUrls) {
		try {
			Uri uri = Uri.parse(url);
			String name = uri.getLastPathSegment();
			if (name == null || name.length() == 0) {
				name = "download.apk";
			}
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			long id = manager.enqueue(request);
			PrefsHelper.putString(context, id + "", "data", data);
			PrefsHelper.putValue(context, PrefKeys.downPackKey, name);
			PrefsHelper.putString(context, id + "", "lid", locationId);
			PrefsHelper.putString(context, id + "", "adp", adpParam);
			armReports(kind, downloadUrls, installUrls);
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Sets the tag and the download and install pending flags of the ad kind, and the ad's report URLs it gives. */
	private static void armReports(String kind, String downloadUrls, String installUrls) {
		if ("splash".equals(kind)) {
			AdConfig.splashTag = "splash";
			AdConfig.splashDownloadPending = AdConfig.splashInstallPending = true;
			if (downloadUrls != null) SplashADInfo.downloadcomplete = downloadUrls;
			if (installUrls != null) SplashADInfo.installcomplete = installUrls;
		} else if ("info".equals(kind)) {
			AdConfig.infoTag = "info";
			AdConfig.infoDownloadPending = AdConfig.infoInstallPending = true;
			if (downloadUrls != null) AdConfig.infoDownloadCompleteUrls = downloadUrls;
			if (installUrls != null) AdConfig.infoInstallCompleteUrls = installUrls;
		} else if ("pop".equals(kind)) {
			AdConfig.popTag = "popad";
			AdConfig.popDownloadPending = AdConfig.popInstallPending = true;
			if (downloadUrls != null) com.jalbedor.sdk.PopAdObject.downloadcomplete1 = downloadUrls;
			if (installUrls != null) com.jalbedor.sdk.PopAdObject.installcomplete1 = installUrls;
		} else if ("banner".equals(kind)) {
			AdConfig.bannerTag = "banner";
			AdConfig.bannerDownloadPending = AdConfig.bannerInstallPending = true;
			if (downloadUrls != null) AdConfig.bannerDownloadCompleteUrls = downloadUrls;
			if (installUrls != null) AdConfig.bannerInstallCompleteUrls = installUrls;
		}
	}
}
