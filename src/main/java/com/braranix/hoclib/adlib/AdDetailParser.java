/*
 * Turns an ad-detail JSON response into an AdDetail. The top-level object supplies the code and
 * message, and the nested data object supplies every other field. Each URL list is read from an
 * optional array and appended element by element. The per-event tracking lists come from an
 * optional events object inside data. Parsing runs straight through in one try block, so a failure
 * part-way returns the detail with only the fields read before the failing key.
 */
package com.braranix.hoclib.adlib;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdDetailParser extends BaseParser<AdDetail>
{
	/**
	 * The argument goes through String.valueOf, so any object whose string form is JSON text is
	 * accepted. A null argument becomes the text "null", which JSONObject rejects, and the caller
	 * then gets an empty AdDetail.
	 */
	@Override
	public final Object parse(Object jsonString)
	{
		// Created before the try block so a detail object is always returned, never null, even
		// when parsing fails.
		AdDetail detail = new AdDetail();
		
		try
		{
			JSONObject j1 = new JSONObject(String.valueOf(jsonString));
			
			detail.code = getInt(j1, AdKeys.KEY_CODE);
			detail.message = getString(j1, AdKeys.KEY_MESSAGE);
			
			// getJSONObject throws when data is missing or is not an object. In that case only
			// code and message are set and every later field keeps its AdDetail default.
			JSONObject j2 = j1.getJSONObject(AdKeys.KEY_DATA);
			detail.url = getString(j2, AdKeys.KEY_URL);
			// Each optional array is guarded by has(), so an absent key leaves the list as it was.
			// A key that is present but holds a non-array value still throws and ends the parse.
			if (j2.has(AdKeys.KEY_WIN_URLS))
			{
				JSONArray jsonArray = j2.getJSONArray(AdKeys.KEY_WIN_URLS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					// Elements are appended in array order and added to whatever the list already
					// holds. For example, ["a","b"] adds two entries after any existing ones.
					detail.winUrls.add(jsonArray.getString(i));
				}
			}
			
			detail.image = getString(j2, AdKeys.KEY_IMAGE);
			if (j2.has(AdKeys.KEY_IMAGE_URLS))
			{
				JSONArray jsonArray = j2.getJSONArray(AdKeys.KEY_IMAGE_URLS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					detail.imageUrls.add(jsonArray.getString(i));
				}
			}
			
			if (j2.has(AdKeys.KEY_DOWNLOAD_END_URLS))
			{
				JSONArray jsonArray = j2.getJSONArray(AdKeys.KEY_DOWNLOAD_END_URLS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					detail.downloadEndUrls.add(jsonArray.getString(i));
				}
			}
				
			if (j2.has(AdKeys.KEY_SHOW_URLS))
			{
				JSONArray jsonArray = j2.getJSONArray(AdKeys.KEY_SHOW_URLS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					detail.showUrls.add(jsonArray.getString(i));
				}
			}
				
			if (j2.has(AdKeys.KEY_LOAD_URLS))
			{
				JSONArray jsonArray = j2.getJSONArray(AdKeys.KEY_LOAD_URLS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					detail.loadUrls.add(jsonArray.getString(i));
				}
			}
				
			// duration, interval and packageSize go through getValue rather than getInt or
			// getString, so their handling depends on BaseParser's helper.
			detail.duration = getValue(j2, AdKeys.KEY_DURATION);
			if (j2.has(AdKeys.KEY_VIDEO_URLS))
			{
				JSONArray jsonArray = j2.getJSONArray(AdKeys.KEY_VIDEO_URLS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					detail.videoUrls.add(jsonArray.getString(i));
				}
			}
			
			detail.title = getString(j2, AdKeys.KEY_TITLE);
			detail.adType = getInt(j2, AdKeys.KEY_AD_TYPE);
			detail.clickMode = getInt(j2, AdKeys.KEY_CLICK_MODE);
			detail.packageName = getString(j2, AdKeys.KEY_PACKAGE);
			detail.interval = getValue(j2, AdKeys.KEY_INTERVAL);
			detail.text = getString(j2, AdKeys.KEY_TEXT);
			detail.html = getString(j2, AdKeys.KEY_HTML);
			detail.description = getString(j2, AdKeys.KEY_DESCRIPTION);
			detail.adId = getString(j2, AdKeys.KEY_AD_ID);
			if (j2.has(AdKeys.KEY_DOWNLOAD_START_URLS))
			{
				JSONArray jsonArray = j2.getJSONArray(AdKeys.KEY_DOWNLOAD_START_URLS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					detail.downloadStartUrls.add(jsonArray.getString(i));
				}
			}
			
			if (j2.has(AdKeys.KEY_VIEW_URLS))
			{
				JSONArray jsonArray = j2.getJSONArray(AdKeys.KEY_VIEW_URLS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					detail.viewUrls.add(jsonArray.getString(i));
				}
			}
			
			detail.name = getString(j2, AdKeys.KEY_NAME);
			detail.packageSize = getValue(j2, AdKeys.KEY_PACKAGE_SIZE);
			if (j2.has(AdKeys.KEY_REQUEST_URLS))
			{
				JSONArray jsonArray = j2.getJSONArray(AdKeys.KEY_REQUEST_URLS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					detail.requestUrls.add(jsonArray.getString(i));
				}
			}
			
			if (j2.has(AdKeys.KEY_OPEN_URLS))
			{
				JSONArray jsonArray = j2.getJSONArray(AdKeys.KEY_OPEN_URLS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					detail.openUrls.add(jsonArray.getString(i));
				}
			}
			
			if (j2.has(AdKeys.KEY_CLICK_URLS))
			{
				JSONArray jsonArray = j2.getJSONArray(AdKeys.KEY_CLICK_URLS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					detail.clickUrls.add(jsonArray.getString(i));
				}
			}
			
			detail.deepLink = getString(j2, AdKeys.KEY_DEEPLINK);
			
			// The video progress and player-event lists (start, quartiles, pause, mute,
			// fullscreen, close and so on) sit in a separate events object. That object is read
			// only when present, so an ad without it keeps all of these lists as they were.
			if (j2.has(AdKeys.KEY_EVENTS))
			{
				JSONObject j3 = j2.getJSONObject(AdKeys.KEY_EVENTS);

				// Each event array is read only when its key exists inside events. A missing event
				// key skips that list and parsing moves on to the next one.
				if (j3.has(AdKeys.KEY_START_URLS))
				{
					if (j3.has(AdKeys.KEY_START_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_START_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.startUrls.add(jsonArray.getString(i));
						}
					}
				}
				
				if (j3.has(AdKeys.KEY_FIRST_QUARTILE_URLS))
				{
					if (j3.has(AdKeys.KEY_FIRST_QUARTILE_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_FIRST_QUARTILE_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.firstQuartileUrls.add(jsonArray.getString(i));
						}
					}
				}
				
				if (j3.has(AdKeys.KEY_MIDPOINT_URLS))
				{
					if (j3.has(AdKeys.KEY_MIDPOINT_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_MIDPOINT_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.midpointUrls.add(jsonArray.getString(i));
						}
					}
				}
				
				if (j3.has(AdKeys.KEY_THIRD_QUARTILE_URLS))
				{
					if (j3.has(AdKeys.KEY_THIRD_QUARTILE_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_THIRD_QUARTILE_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.thirdQuartileUrls.add(jsonArray.getString(i));
						}
					}
				}
				
				if (j3.has(AdKeys.KEY_COMPLETE_URLS))
				{
					if (j3.has(AdKeys.KEY_COMPLETE_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_COMPLETE_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.completeUrls.add(jsonArray.getString(i));
						}
					}
				}
				
				if (j3.has(AdKeys.KEY_PAUSE_URLS))
				{
					if (j3.has(AdKeys.KEY_PAUSE_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_PAUSE_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.pauseUrls.add(jsonArray.getString(i));
						}
					}
				}
				
				if (j3.has(AdKeys.KEY_RESUME_URLS))
				{
					if (j3.has(AdKeys.KEY_RESUME_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_RESUME_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.resumeUrls.add(jsonArray.getString(i));
						}
					}
				}
				
				if (j3.has(AdKeys.KEY_SKIP_URLS))
				{
					if (j3.has(AdKeys.KEY_SKIP_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_SKIP_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.skipUrls.add(jsonArray.getString(i));
						}
					}
				}
				
				if (j3.has(AdKeys.KEY_MUTE_URLS))
				{
					if (j3.has(AdKeys.KEY_MUTE_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_MUTE_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.muteUrls.add(jsonArray.getString(i));
						}
					}
				}
				
				if (j3.has(AdKeys.KEY_UNMUTE_URLS))
				{
					if (j3.has(AdKeys.KEY_UNMUTE_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_UNMUTE_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.unmuteUrls.add(jsonArray.getString(i));
						}
					}
				}
				
				if (j3.has(AdKeys.KEY_FULLSCREEN_URLS))
				{
					if (j3.has(AdKeys.KEY_FULLSCREEN_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_FULLSCREEN_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.fullscreenUrls.add(jsonArray.getString(i));
						}
					}
				}
				
				if (j3.has(AdKeys.KEY_CLOSE_URLS))
				{
					if (j3.has(AdKeys.KEY_CLOSE_URLS))
					{
						JSONArray jsonArray = j3.getJSONArray(AdKeys.KEY_CLOSE_URLS);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							detail.closeUrls.add(jsonArray.getString(i));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return detail;
	}
}
