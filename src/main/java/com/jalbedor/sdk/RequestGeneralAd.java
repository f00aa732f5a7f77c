/*
 * Turns an ad server's JSON reply into an AdResponse. parse() checks ResponseAction: for "ra" it
 * sends a follow-up GET or POST built from the reply's Detail and parses the third party's reply
 * instead, otherwise it maps the reply directly. parseResponse copies the Detail fields, the
 * optional activity block and per-event tracking URL lists. parse() then adds the PVID and passes
 * a positive SyncAfter to BannerInformationCache. requestInfoAd runs sendRequest on a worker
 * thread and hands the outcome to an SdkHandler message.
 */
package com.jalbedor.sdk;

import android.content.Context;
import android.os.Message;

import com.jalbedor.sdk.utils.HttpUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestGeneralAd extends  RequestAd {

    private String responseJson;

    public RequestGeneralAd() {

    }

    /**
     * Stores the stream in the inherited injectedInput field and logs whether it was null.
     */
    public RequestGeneralAd(InputStream in) {
        injectedInput = in;
        Log.d("Parse is null"+(injectedInput==null));
    }

    public RequestGeneralAd(String jsonResponse) {
        this.responseJson = jsonResponse;
    }

    /**
     * Detail must be an object: if it is absent, detail is null, the first optInt throws
     * NullPointerException, and the catch at the end wraps it in RequestException.
     */
    private AdResponse parseResponse(final JSONObject json,Context pContext) throws RequestException {

        AdResponse response = new AdResponse();

        try {
            JSONObject detail = json.optJSONObject("Detail");
            // optInt yields 0 and optString yields an empty string for a missing key, so absent
            // fields become 0 or "" instead of failing.
            int action = detail.optInt("Action");

            String isShowCloseButton = detail.optString("IsShowCloseButton");
            int isShow = detail.optInt("IsShow");
            int isSmartShow = detail.optInt("IsSmartShow");
            String url = detail.optString("Url");
            String proverb = detail.optString("Proverb");
            int syncAfter = detail.optInt("SyncAfter");
            response.setAction(action);
            response.setIsShowCloseButton(isShowCloseButton);
            response.setIsShow(isShow);
            response.setIsSmartShow(isSmartShow);
            response.setUrl(url);
            response.setProverb(proverb);
            response.setSyncAfter(syncAfter);

            // Every reply parsed here, direct or third-party, gets type 5.
            response.setType(5);
            response.setDeeplink(detail.optString("Deeplink"));

            // The match is exact and case-sensitive: "inapp", any other value or a missing key
            // (empty string) all give "Browser".
            if (detail.optString("NavigateType").equals("InApp")) {
                response.setClickType("InApp");
            } else {
                response.setClickType("Browser");
            }
            // The click link comes from the reply; the fixed address stays only as its default.
            response.setClickUrl(detail.optString("ClickUrl", "http://www.baidu.com"));
            response.setCloseButtonLocation(detail.optString("CloseLocation"));

            // JSON keys are case-sensitive, so the reply must spell these exactly "height" and
            // "Width"; any other spelling leaves 0.
            int bannerHeight = detail.optInt("height");
            int bannerWidth = detail.optInt("Width");
            response.setBannerHeight(bannerHeight);
            response.setBannerWidth(bannerWidth);

            // "activity" is read from the top level of the reply, not from Detail; without it the
            // web-view activity settings are left unset.
            JSONObject webViewActivityInfoJSONObject = json.optJSONObject("activity");
            if (webViewActivityInfoJSONObject != null) {
                String webViewActivityCloseButtonLocaltion = webViewActivityInfoJSONObject.optString("CloseButtonLocation");
                response.setWebViewActivityCloseButtonLocation(webViewActivityCloseButtonLocaltion);
                int isHaveHead = webViewActivityInfoJSONObject.optInt("IsHaveHead");
                response.setWebViewActivityHasHead(isHaveHead);
            }

            // 获取监测内容
            try {
                // This inner try keeps tracking data optional: a missing TrackingEvents array, or
                // an entry lacking eventtype or tracking, throws here, stops the loop, and the
                // response is still returned with whatever lists were filled before.
                JSONArray trackingEventsArray = json.getJSONArray("TrackingEvents");

                for (int i = 0; i < trackingEventsArray.length(); i++) {

                    JSONObject trking = trackingEventsArray
                            .getJSONObject(i);
                    String event = trking.getString("eventtype");
                    JSONArray meatArray = trking.getJSONArray("tracking");

                    // Unknown event types are skipped. A repeated type replaces the earlier list:
                    // two "deeplink" entries with 2 and then 3 URLs leave deeplinkreports holding
                    // the 3.
                    switch (event) {
                        case "downloadstart": {
                            // If reading an element fails, this event's list stays unset and the
                            // loop moves on to the next entry.
                            try {
                                List<String> meats = new ArrayList<>();
                                for (int j = 0; j < meatArray.length(); j++) {
                                    String meat = meatArray.getString(j);
                                    meats.add(meat);
                                }
                                response.downloadstart = meats;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        break;
                        case "downloadcomplete":
                            try {
                                List<String> meats = new ArrayList<>();
                                for (int j = 0; j < meatArray.length(); j++) {
                                    String meat = meatArray.getString(j);
                                    meats.add(meat);
                                }
                                response.downloadcomplete = meats;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "installstart":
                            try {
                                List<String> meats = new ArrayList<>();
                                for (int j = 0; j < meatArray.length(); j++) {
                                    String meat = meatArray.getString(j);
                                    meats.add(meat);
                                }
                                response.installstart = meats;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "installcomplete":
                            try {
                                List<String> meats = new ArrayList<>();
                                for (int j = 0; j < meatArray.length(); j++) {
                                    String meat = meatArray.getString(j);
                                    meats.add(meat);
                                }
                                response.installcomplete = meats;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "deeplink":
                            try {
                                List<String> meats = new ArrayList<>();
                                for (int j = 0; j < meatArray.length(); j++) {
                                    String meat = meatArray.getString(j);
                                    meats.add(meat);
                                }
                                response.deeplinkreports = meats;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
            return response;
        }  catch (Exception e) {
            throw new RequestException("Cannot parse Response",e);
        }  catch (Throwable e) {
            throw new RequestException("Cannot read Response",e);
        }
    }

    /**
     * 处理第三方请求的广告
     */
    private AdResponse requestThirdPartyAd(JSONObject json,Context pContext) throws RequestException {

        // Here Detail describes a request to make, not an ad: the target url, the method, and prms
        // as a list of pname/pvalue objects.
        try {

            // 请求第三方的广告

            JSONObject raJson = json.optJSONObject("Detail");

            String backurl = raJson.optString("backurl");

            // 请求方式
            String method = raJson.optString("method");

            // 请求参数
            JSONArray prms = raJson.optJSONArray("prms");
            Map<String, String> parameters = new HashMap<>();
            // A missing prms array makes this loop throw NullPointerException, which ends up as
            // RequestException. A repeated pname keeps its last pvalue, since put replaces the
            // earlier entry.
            for (int i = 0; i < prms.length(); i++) {
                JSONObject tempParam = prms.getJSONObject(i);
                String key = tempParam.optString("pname");
                String value = tempParam.optString("pvalue");
                parameters.put(key, value);
            }

            // 请求的地址
            String url = raJson.optString("url");

            String html = null;

            // method must be exactly "get" or "post". Any other value leaves html null, new
            // JSONObject(html) then throws, and the catch below turns that into RequestException.
            if (method != null && method.equals("get")) {

                // 开始真正请求第三方服务器
                String params = "";
                // The "?" is added only when there is at least one parameter, so with an empty
                // prms the url is requested unchanged.
                if (parameters.size() > 0) {
                    params = "?" + HttpUtils.getInstance().getParams(parameters);
                }
                url += params;
                html = HttpUtils.getInstance().get(url);

            } else if (method != null && method.equals("post")) {

                // 开始真正请求第三方服务器
                String params = HttpUtils.getInstance().getParams(parameters);
                // For POST the encoded parameters go to HttpUtils.post as a separate argument and
                // the url is left unchanged.
                html = HttpUtils.getInstance().post(url, params);
            }

            // The third party's reply must use the same layout as a direct reply, since it goes
            // through the same parser.
            return parseResponse(new JSONObject(html), pContext);

        }  catch (Exception e) {
            throw new RequestException("Cannot parse Response",e);
        }  catch (Throwable e) {
            throw new RequestException("Cannot read Response",e);
        }

    }

    /**
     * Requests an info ad for the ad position lid on a thread of its own (the URL list first,
     * then the ad) and hands it to callBack on the main thread; fail() when no ad could be had.
     */
    public static void requestInfoAd(final Context context, final String lid, final InfoCallBack callBack) {
        // Built on the calling thread before the worker starts; the worker only posts messages to
        // it.
        final SdkHandler handler = new SdkHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ResBean is an inner class of SdkHandler, so it has to be created through the
                // handler instance.
                SdkHandler.ResBean bean = handler.new ResBean();
                bean.infoCallBack = callBack;
                try {
                    // The blocking network call runs on the worker thread. A result that is not an
                    // AdResponse, or any failure, is caught below and leaves infoItem null.
                    AdResponse response = (AdResponse) new RequestGeneralAd().sendRequest(
                            new AdRequest(context, lid, false), context.getApplicationContext());
                    if (response != null) {
                        bean.infoItem = InfoAd.InfoItem.from(response);
                    }
                } catch (Exception e) {
                    LogUtils.i(LogUtils.ADTAG, "info ad request failed: " + e);
                }
                // The message's what is 1 only when an InfoItem was built. Null responses and
                // failures both send 0, and either way the bean still carries the callback.
                Message msg = handler.obtainMessage(bean.infoItem != null ? 1 : 0, bean);
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * For the injected-input path the result comes from createEmptyResponse, which is null here
     * unless a subclass overrides it.
     */
    @Override
    Object getInjectedResult() {
        return createEmptyResponse();
    }

    AdResponse createEmptyResponse() {
        return null;
    }

    /**
     * Text that is not valid JSON makes this return null instead of throwing. Parse and
     * third-party request failures still throw RequestException.
     */
    @Override
    public AdResponse parse(String feedback, boolean ifShowCloseBtn, Context pContext)
            throws RequestException {
        JSONObject json = null;
        AdResponse adResponse = null;
        try {
            json = new JSONObject(feedback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json == null) return adResponse;
        String responseAction = json.optString("ResponseAction");
        // optString never returns null, so the null test never fails; only the exact value "ra"
        // starts a third-party request.
        if (responseAction != null && responseAction.equals("ra")) {
            LogUtils.i("AD_LOG_TAG","ad start parse with third party");
            adResponse =  requestThirdPartyAd(json,pContext);
        } else {
            LogUtils.i("AD_LOG_TAG","ad start parse no third party");
            adResponse =  parseResponse(json, pContext);
            System.out.println("json--------->"+json);

        }

        // A missing PVID is stored as an empty string. A SyncAfter of 0 or below is not saved, so
        // the value saved earlier stays in effect.
        if (adResponse!=null) {
            try {
                adResponse.setPVID(json.optString("PVID"));
            }catch (Exception e){}
            if (adResponse.getSyncAfter() > 0) {
                LogUtils.i("AD_LOG_TAG","save cache,syncAfter " + adResponse.getSyncAfter());
                BannerInformationCache.saveSyncAterTimeStamp(adResponse.getSyncAfter(),pContext);
            }
        }
        return adResponse;
    }
}
