package com.jalbedor.sdk;

import android.content.Context;

import com.jalbedor.sdk.utils.HttpUtils;

import java.io.InputStream;
import java.util.HashMap;

import lombok.SneakyThrows;

public abstract class RequestAd<T> {
	InputStream injectedInput = null;

	abstract T parse(String response, boolean isVideo, Context context)
			throws RequestException;

	abstract T getInjectedResult();

	@SneakyThrows
	public T sendRequest(AdRequest adRequest, Context context) {

		if (injectedInput == null) {
			Log.d("Parse Real");

			T result = null;
			String extracted = BannerInformationCache
					.getBannerInformation(context);
			LogUtils.i(LogUtils.ADTAG, "start to send Request");
			if (extracted != null
					&& !BannerInformationCache.checkShouldRequestBanner(
							context, System.currentTimeMillis())) {
				LogUtils.i(LogUtils.ADTAG, "got cache,not send Request");
				result = parse(extracted, false, context);

			} else {
				try {
					// build the URL for the server request
					String url = adRequest.getRequestURL();
					LogUtils.i(LogUtils.ADTAG, "Ad RequestPerform HTTP Url: "
							+ url);
					HashMap<String, String> additionalParams = new HashMap<String, String>();
					String postparamenter = HttpUtils.getInstance().getParams(
							additionalParams);
					extracted = HttpUtils.getInstance().post(url,
							postparamenter);
					result = parse(extracted, adRequest.isVideoRequest(),
							context);
				} catch (RequestException e) {
					throw e;
				} catch (Throwable e) {
					throw new RequestException("Error in HTTP request", e);
				}
			}
			return result;
		} else {
			LogUtils.i(LogUtils.ADTAG, "Parse Injected");
			return getInjectedResult();
		}
	}

}
