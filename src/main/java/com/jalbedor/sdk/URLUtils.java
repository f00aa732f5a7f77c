/*
 * Keeps a JSON list of service URLs in the default SharedPreferences, together with the time of
 * the last successful fetch and the refresh interval. getURLList returns the parsed cache and,
 * once the interval has passed, refreshes it on a background thread; without a cache it fetches at
 * once. Both fetch paths, a POST through HttpUtils and a GET through HttpURLConnection, pass the
 * body to parseURLListStream. That method saves the content, the timestamp and the interval only
 * when parseURLListContent accepts the reply.
 */
package com.jalbedor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalbedor.sdk.utils.HttpUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对通用的url清单的解析，存储
 */
public class URLUtils {
	//记录上一次使用的时间
	public static final String URLLIST__TIME_KEY = "url_list_notification_time";
	
	//记录同步间隔
	public static final String URLLIST_ASYNC_AFTER_TIME_KEY = "url_list_sync_after_time";
	
	//记录内容的键值
	public static final String URLLIST_CONTENT_KEY = "url_list_content";
	
	public static final String URL_LIST_REQUEST_URL = "http://s.adconfig.example/v10/android/config";

	/**
	 * Example: last fetch at 1,000,000, interval 60,000 and now 1,050,000 gives 50,000 and false.
	 * With no fetch ever saved, last is -1, so any plausible now returns true.
	 */
	public static boolean checkShouldRequestNotification(Context pContext,
			long nowTimeStamp) {

		long lastTimeStamp = getNotificationRequestTimeStamp(pContext);
		long syncAfterStamp = getSyncAterTimeStamp(pContext);

		if (nowTimeStamp - lastTimeStamp >= syncAfterStamp) {
			return true;
		}
		return false;

	}

	public static long getNotificationRequestTimeStamp(Context pContext) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(pContext);
		// -1 means no fetch has been saved yet.
		long lastTimestamp = mPrefs.getLong(URLLIST__TIME_KEY, -1);
		return lastTimestamp;
	}

	/**
	 * 读取syncafter的时间戳
	 */
	public static long getSyncAterTimeStamp(Context pContext) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(pContext);
		// The default is 60,000 ms when nothing is stored. A stored value is the reply's syncafter
		// saved as is, and it is compared directly with millisecond differences.
		long lastTimestamp = mPrefs.getLong(URLLIST_ASYNC_AFTER_TIME_KEY, 1000*60);
		return lastTimestamp;
	}
	
	/**
	 * 获取url清单，缓存中有则读取缓存，如果缓存中没有，从网络获取。
	 */
	public static URLListContent getURLList(final Context pContext, long now,
			final String huanID) {
		
		URLListContent content = null;

		String cache = getURLListContent(pContext);

		// With a cache, the cached content is returned at once and a refresh only helps later
		// calls. The timestamp is written only after a successful fetch, so every call in the
		// meantime starts another refresh thread.
		if (cache != null) {

			boolean needRefresh = checkShouldRequestNotification(pContext, now);

			// 同步更新URL
			if (needRefresh) {

				new Thread(new Runnable() {

					@Override
					public void run() {

						fetchURLList(pContext, huanID);

					}

				}).start();

			}

			// 从缓存获取内容
			content = parseURLListContent(cache);

		} else {

			// 如果缓存没有，直接从网络获取
			content = fetchURLList(pContext, huanID);

		}

		return content;

	}

	/**
	 * 获取指定url列表
	 */
	public static URLListContent getURLList(final Context pContext, long now,
			boolean fromPreview, final String huanID) {

		URLListContent content = null;

		// fromPreview true takes the full path, which may reach the network. False only reads the
		// cache and returns null when nothing is cached or the cache does not parse.
		if (fromPreview) {

			content = getURLList(pContext, now, huanID);

		} else {

			String cache = getURLListContent(pContext);
			if (cache != null) {
				content = parseURLListContent(cache);
			}
		}

		return content;
	}

	/**
	 * 读取缓存的url清单内容
	 */
	public static String getURLListContent(Context pContext) {

		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(pContext);
		// Null means no URL list has ever been stored.
		String jsonstr = mPrefs.getString(URLLIST_CONTENT_KEY, null);
		return jsonstr;

	}

	//存储时间戳
	public static void saveNotificationRequestTimeStamp(long timeStamp,
			Context pContext) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(pContext);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(URLLIST__TIME_KEY, timeStamp);
		// commit writes synchronously and returns a success flag, which is not checked here.
		editor.commit();
	}
	
	//存储syncaftertime
	public static void saveSyncAterTimeStamp(long timeStamp,
			Context pContext) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(pContext);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(URLLIST_ASYNC_AFTER_TIME_KEY, timeStamp);
		editor.commit();
	}

	/**
	 * 存储内容
	 */
	public static void saveURLListContent(String urlContent, Context pContext) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(pContext);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(URLLIST_CONTENT_KEY, urlContent);
		editor.commit();
	}

	
	/**
	 * 从网络请求配置url
	 */
	private static URLListContent fetchURLList(Context pContext, String huanID) {

		String url = Utils.getURLListRequestURL(pContext) + "?publisherID=" + Utils.APP_KEY;
		String jsonresult = null;
		
		// A null reply or a parse failure both end with null, and nothing is stored.
		jsonresult = HttpUtils.getInstance().post(url, null);

		URLListContent content = null;
		if (jsonresult != null) {
			try {
				// getBytes uses the platform default charset, which is UTF-8 on Android, matching
				// the UTF-8 decoding in parseURLListStream.
				byte[] bytes = jsonresult.getBytes();
				InputStream is = new ByteArrayInputStream(bytes);
				content = parseURLListStream(is, pContext);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return content;

	}
	
	/**
	 * 解析url清单字节流
	 */
	private static URLListContent parseURLListStream(InputStream in,
			final Context pContext) throws RequestException {

		try {

			BufferedInputStream bis = new BufferedInputStream(in);
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = 0;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = bis.read(buffer)) > 0) {
				bao.write(buffer, 0, length);
			}

			byte[] responseBytes = bao.toByteArray();

			String responseJsonString = new String(responseBytes, "utf-8");

			URLListContent content = parseURLListContent(responseJsonString);

			// A rejected reply leaves the previous cache, timestamp and interval untouched.
			if (content != null) {
				saveURLListContent(responseJsonString, pContext);
				saveNotificationRequestTimeStamp(System.currentTimeMillis(), pContext);
				saveSyncAterTimeStamp(content.syncafter, pContext);
			}

			bao.close();

			return content;

		} catch (Exception e) {
			throw new RequestException("Cannot parse Response", e);
		} catch (Throwable e) {
			throw new RequestException("Cannot read Response", e);
		}

	}
	
	/**
	 * 使用新的url请求获取最新的url地址。
	 */
	public static URLListContent syncUrlListForUrl(Context pContext) {
		URLListContent utils = null;
		HttpURLConnection c = null;
		try {
			// 请求URLlist
			String url = Utils.getURLListRequestURL(pContext) + "?publisherID=" + Utils.APP_KEY;
			
			URL connectUrl = new URL(url);

			c = (HttpURLConnection) connectUrl
					.openConnection();

			c.setRequestMethod("GET");

			// Set timeouts in milliseconds
			c.setReadTimeout(10000);
			c.setConnectTimeout(10000);

			c.connect();

			// Any status other than 200 returns null without storing anything.
			if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
				utils = parseURLListStream(c.getInputStream(), pContext);
			}

		} catch (Exception e) {
			// Failures, including RequestException from parsing, are swallowed, and the caller
			// gets null.
			e.printStackTrace();
		} finally {
			// The connection is released on every path, success or failure.
			if (c != null) {
				c.disconnect();
			}
		}

		return utils;

	}
	
	/**
	 * 处理基本的url列表
	 */
	private static URLListContent parseURLListContent(String urlListJsonString) {

		URLListContent entity = new URLListContent();

		try {

			JSONObject json = new JSONObject(urlListJsonString);

			// getString turns a number into text, so both "0" and 0 are accepted; any other code
			// gives null.
			String code = json.getString("ResponseCode");

			if (!code.equals("0")) {
				return null;
			}

			JSONObject detail = json.getJSONObject("detail");

			String burl = detail.getString("burl");
			String purl = detail.getString("purl");
			String rurl = detail.getString("rurl");
			String hsburl = detail.getString("hsburl");
			String iurl = detail.getString("iurl");
			String logurl = detail.getString("logurl");
			// Every key listed here is required: one missing or mistyped field throws
			// JSONException and rejects the whole list. getLong also accepts numeric strings.
			long syncafter = detail.getLong("syncafter");
			String popadurl = detail.getString("popadurl");
			String djs = detail.getString("djs");
			String feedbackurl = detail.getString("feedbackurl");

			entity.burl = burl;
			entity.purl = purl;
			entity.rurl = rurl;
			entity.hsburl = hsburl;
			entity.iurl = iurl;
			entity.logurl = logurl;
			entity.syncafter = syncafter;
			entity.popadurl = popadurl;
			entity.djs = djs;
			entity.feedbackurl = feedbackurl;

			return entity;

		} catch (JSONException e) {

			System.out.println("URLUtils的parseJsonContent" + e.getMessage());
			e.printStackTrace();

		}

		return null;

	}

}
