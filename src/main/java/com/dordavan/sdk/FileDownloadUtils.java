package com.dordavan.sdk;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dordavan.down.PrefKeys;
import com.dordavan.down.PrefsHelper;

/**
 * Downloads an ad's file (an APK) through the system DownloadManager. The download's file name is
 * kept as the running download (PrefKeys.downPackKey) and data in the preferences file of its
 * download id (keys "data", "lid" for the ad position, "adp" for its parameter), where DataDownLoadReceiver finds them when it completes.
 */
public class FileDownloadUtils {

	/** Returns the download id, or -1 when the download could not be started. */
	public static long downloadByDownloadManager(Context context, String url, String locationId,
			String adpParam, String data) {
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
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
