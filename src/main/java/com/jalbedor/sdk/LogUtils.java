package com.jalbedor.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {
	
	public static final boolean VDBG = true;
	public static final boolean DDBG = true;
	public static final boolean IDBG = true;
	public static final boolean WDBG = true;
	public static final boolean EDBG = true;
	public static final String ADTAG = "AD_LOG_TAG";

	public static void v(String tag, String msg) {
        if (VDBG)  android.util.Log.v(tag,msg);
    }

    public static void d(String tag, String msg) {
        if (DDBG)  android.util.Log.d(tag,msg);
    }

    public static void i(String tag, String msg) {
        if (IDBG)  android.util.Log.i(tag,msg);
    }

    public static void w(String tag, String msg) {
        if (WDBG) android.util.Log.w(tag,msg);
    }
    public static void e(String tag, String msg) {
        if (EDBG)	android.util.Log.e(tag,msg);
    }
	
	/**
	 * 得到MD5信息
	 * @param input
	 * @return
	 */
	public static String getMD5String(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(input.getBytes());
			return bytesToHex(digest.digest());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
			}
		}
	}

	 private static String bytesToHex(byte[] bytes) {
		   StringBuffer md5str = new StringBuffer();
	        try {
	        	//把数组每一字节换成16进制连成md5字符串
			     int digital;
			     for (int i = 0; i < bytes.length; i++) {
			        digital = bytes[i];
			        if (digital < 0) {
			          digital = 256 + digital;
			        }
			        if (digital < 16) {
			        	md5str.append("0");
			        }
			          md5str.append(Integer.toHexString(digital));
			        }
			        return md5str.toString().toUpperCase();
	        }catch (Exception e) {
	        	
	        }
	        return md5str.toString();
	    }
	
	/**
	 * 验证keyId 和 key
	 * @param context
	 * @param appId  广告认证id
	 * @param appKey 广告认证key
	 * @param callBack 结果回调
	 */
	static void  verifyApp(final Context context, 
			                   final String appId,final String appKey,
			                   final InitCallBack callBack) {
		
		final SdkHandler handler = new SdkHandler();
		
		new Thread(){
			public void run() {
				//生成签名
				String sign = LogUtils.getMD5String(appId+"$"+appKey);
				//生成xml文件
				StringBuffer data = new StringBuffer();
				data.append("<sdk_app_ req>");
				data.append("<app_id>").append(appId).append("</app_id>");
				data.append("<sign>").append(sign).append("</sign>");
				data.append("</sdk_app_ req>");
				String sendData = data.toString();
				InputStream inputStream = null;
				
				try {
					byte[] sendByte = sendData.getBytes("UTF-8");
					URL url = new URL(Utils.getEnablerURL(context, "http://203.0.113.5/emp-ws/Enabler/app_verify"));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("POST");
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
					conn.setRequestProperty("Content-Length", String.valueOf(sendByte.length));
					OutputStream outputStream = conn.getOutputStream();
					outputStream.write(sendByte);
					outputStream.flush();
					outputStream.close();
					
					int code = conn.getResponseCode();
					if (code == 200) {
						inputStream = conn.getInputStream();
						sendResultMessage(handler, 1, callBack);
					}
				}catch (Exception e) {
					System.out.println("电信"+e.getMessage());
					sendResultMessage(handler, 0, callBack);
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	
	/**
	 * @param handler
	 * @param what
	 * @param obj
	 */
	static void sendResultMessage(SdkHandler handler, int what, InitCallBack obj) {
		
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
		
	}
	
	/**
	 * 设置api调用上报接口
	 * @param appId
	 * @param sdkId
	 * @param key
	 * @param apiId
	 */
	@SuppressLint("SimpleDateFormat") 
	static void uploadApiCallData(final String appId , final String sdkId, final String key, final String apiId) {
		
		//生成签名 sign =	MD5( Appid$SDKid$key ）
		final StringBuffer data = new StringBuffer();
		String sign = LogUtils.getMD5String(appId+"$"+sdkId+"$"+key);
		/*生成时间 : 14 位年月日时分秒；  */
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
		String call_time= df.format(new Date(System.currentTimeMillis() ));				
		data.append("<sdk_data_upld_req>");
		data.append("<app_id>").append(appId).append("</app_id>");
		data.append("<sdk_id>").append(sdkId).append("</sdk_id>");
		data.append("<sign>").append(sign).append("</sign >");
		data.append("<api_list>");
		data.append("<api_detail>");
		data.append("<api_id>").append(apiId).append("</api_id>");
		data.append("<call_time>").append(call_time).append("</call_time>");
		data.append("<call_result >").append("0").append("</call_result >");
		data.append("</api_detail>");
		data.append("</api_list>");
		data.append("</sdk_data_upld_req>");
		
		String sendData = data.toString();
		InputStream inputStream = null;
		
		try {
			byte[] sendByte = sendData.getBytes("UTF-8");
			URL url = new URL(Utils.getEnablerURL(null, "http://203.0.113.5/emp-ws/Enabler/sdk_data_upld"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			conn.setRequestProperty("Content-Length", String.valueOf(sendByte.length));
			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(sendByte);
			outputStream.flush();
			outputStream.close();
			
			int code = conn.getResponseCode();
			if (code == 200) {
				inputStream = conn.getInputStream();
			}
		}catch (Exception e) {
			System.out.println("电信的接口上报：" + e.getMessage());
			e.printStackTrace();
		}	
		
	}
	
	
	public static final String LOG_INIT = "Init";
	public static final String LOG_CLICK = "Click";
	public static final String LOG_CLICK_LOADING = "ClickLoding";
	public static final String LOG_CLICK_LOADFINISH = "ClickLoadFinish";
	public static final String LOG_WEB_LOAD_URL = "Web_Load_URL";
	public static final String LOG_POP_UP_WEB_LOAD_URL = "Pop_Up_Web_Load_URL";
	public static final String LOG_DOWNLOAD_START = "DownloadStart";
	public static final String LOG_DOWNLOAD_FINISHED = "DownloadFinished";
	public static final String LOG_INSTALL_START = "InstallStart";
	public static final String LOG_INSTALL_FINISHED = "InstallFinished";
	public static final String LOG_CLOSE_BANNER = "close_banner";
	
	/**
	 * Builds the LogDetail JSON; empty values are left out.
	 * @param lid : "lid"
	 * @param PAD : "ADP"
	 * @param type : e.g.:"LogDetail":"{\"clickType\":\"2\"}
	 * @param url : e.g.:"LogDetail":"{\"url\":\"abcxxx\"}
	 * @return the JSON string, or null on error
	 */
	public static String buildLogDetail(String lid,String PAD, String type, String url){
		
		String logdetail = null;
		JSONObject jsonObject = new JSONObject();
		try {
			if (!TextUtils.isEmpty(lid)) {
				jsonObject.put("lid", lid);
			}
			if (!TextUtils.isEmpty(PAD)) {
				jsonObject.put("ADP", PAD);
			}
			if (!TextUtils.isEmpty(type)){
				jsonObject.put("clickType", type);
			}
			if (!TextUtils.isEmpty(url)){
				jsonObject.put("url", url);
			}
			logdetail = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logdetail;
		
	}
	public static void sendLog(Context context,String logType,String logDetail){
		final String User_Agent = Utils.getDefaultUserAgentString(context);
		if(context == null || TextUtils.isEmpty(logType)){
			return;
		}
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("LogType", logType);
			if(!TextUtils.isEmpty(logDetail)){
				jsonObject.put("LogDetail", logDetail);
			}
			if(!TextUtils.isEmpty(Utils.expandDataOne)){
				jsonObject.put("expandDataOne", Utils.expandDataOne);
			}
			
			if(!TextUtils.isEmpty(Utils.expandDataTwo)){
				jsonObject.put("expandDataTwo", Utils.expandDataTwo);
			}
			
			jsonObject.put("packagename", Utils.getPackageName(context));
			jsonObject.put("vCode", Utils.getClientVersionCode(context));
			jsonObject.put("vName", Utils.getClientVersionDescription(context));
			jsonObject.put("MAC", Utils.getMACAddress(context));
			jsonObject.put("IMEI",Utils.getIMEI(context));
			jsonObject.put("IMSI", Utils.getIMSI(context));
			jsonObject.put("brand", Utils.getDeviceBrand());
			jsonObject.put("model", Utils.getDeviceModel());
			jsonObject.put("manufacturer", Utils.getDeviceManufacturer());
			jsonObject.put("androidVersion",Utils.getVersionString());
			jsonObject.put("language", Utils.getClientLanguage());
			jsonObject.put("resolution", Utils.getClientResolution(context));
			jsonObject.put("density", Utils.getClientDensity(context));
			jsonObject.put("netWork", Utils.getConnectionType(context));
			jsonObject.put("androidId", Utils.getAndroidId(context));
			jsonObject.put("appversion", Utils.getVersion(context));
			if(Utils.APP_KEY != null){
				jsonObject.put("appKey", Utils.APP_KEY);
			}
			jsonObject.put("sdkVersion", 212);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						
						String hexLogString = Utils.toHexString(Utils.encryptInternal("YOUR_KEY", jsonObject.toString().getBytes("utf-8")));
						LogUtils.sendLogHTTPRequest(context,hexLogString,User_Agent);
					} catch (Exception e) {
						e.printStackTrace();
						
					}
				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void sendActionLogByThread(final Context context,final String action,final String key,final String value){
		final String User_Agent = Utils.getDefaultUserAgentString(context);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject();
					json.put("action", action);
					json.put(key, value);
					sendLogWithoutDeviceInfo(context.getApplicationContext(), json.toString(),User_Agent);
				} catch (Exception exception) {

				}
			}
		}).start();
	
	}
	
	public static void sendLogHTTPRequest(Context context,String data,String userAgent){
		
		URLListContent urlListContent = URLUtils.getURLList(context, System.currentTimeMillis(),userAgent);
		if(urlListContent != null && !TextUtils.isEmpty(urlListContent.logurl)){
			sendRequestJson(context, urlListContent.logurl, data);
		}
		
	}
	
	/** The older SDK's form: the report with the default user agent. */
	public static void sendReportHttpRequest(Context context, String url){
		sendReportHttpRequest(context, url, Utils.getDefaultUserAgentString(context));
	}

	public static void sendReportHttpRequest(Context context, String url, final String User_Agent){
		
		try {
			
			URL   	serverURL  = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)serverURL.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");			
			conn.setRequestProperty("User-Agent", User_Agent);
			conn.connect();
			int code = conn.getResponseCode();
			if (code == 200) {
				android.util.Log.d("SMSDK", "上报成功");
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/***
	 * @param url  对应的地址
	 * @param requestJson   json 对象的string  属性为 request
	 * @return 返回的字符串
	 */
	  public static String sendRequestJson(Context context, String url, String requestJson){
		  	 
		    System.out.println("url 请求数据的url" +url);
		    HttpURLConnection connection  = null;	    
			InputStream inputStream = null;
			OutputStream outputStream = null;
			BufferedReader reader = null;
			StringBuffer buffer = null;
		    try{
		    	URL requestUrl = new URL(url);
		    	connection = (HttpURLConnection)requestUrl.openConnection();
		    	connection.setRequestMethod("POST");
		    	connection.setConnectTimeout(10000);
		    	connection.setReadTimeout(10000);
		    	String json = "requestJson=" +URLEncoder.encode(requestJson, "UTF-8");
		    	connection.setUseCaches(false);
		    	
		    	connection.setRequestProperty("Conent-Type", "application/x-www-form-urlencoded");
		    	connection.setRequestProperty("Content-Length", ""+json.length());
		    	connection.setDoOutput(true);
				outputStream = connection.getOutputStream();
				outputStream.write(json.getBytes());
				int code = connection.getResponseCode();
				
				if (code == 200) {
					inputStream = connection.getInputStream();
					reader = new BufferedReader(new InputStreamReader(inputStream));
					buffer = new StringBuffer();					
					String tempLine = null;
					
					while ((tempLine = reader.readLine()) != null) {
						buffer.append(tempLine);
					}
					
					reader.close();	

				} else {
					buffer = null;
				}
						
		    } catch (Exception e) {
				
				System.out.println("问题" +e.getMessage());
			
				e.printStackTrace();
			} 
		    finally {
				closeQuietly(outputStream);
				closeQuietly(reader);
				if (connection != null) {
					connection.disconnect();
				}
			}
		    return buffer == null ? null : buffer.toString();
	  }
	/**
	 * 屏显广告的日志上报
	 * @param context 上下文 
	 * @param log
	 * @param userAgent
	 */
	  public static void sendLogWithoutDeviceInfo( Context context, String log,
			  String userAgent) {
		  
		  try {
			  
			URLListContent urlListContent = URLUtils.getURLList(context,System.currentTimeMillis(),userAgent);
	          if(urlListContent != null && !TextUtils.isEmpty(urlListContent.logurl)){
	        	  HttpURLConnection urlcon = null;
				    URL    serverURL   = new URL(urlListContent.logurl);
				    urlcon = (HttpURLConnection) serverURL.openConnection();
				    urlcon.setRequestMethod("POST");
				    urlcon.setConnectTimeout(10000);
				    urlcon.setDoInput(true);
				    urlcon.setDoOutput(true);
				    urlcon.setUseCaches(false);//禁用缓存			
				    String content = URLEncoder.encode(log, "UTF-8");	
				    urlcon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				    urlcon.setRequestProperty("Charset", "UTF-8");
				    urlcon.setRequestProperty("Content-Length", ""+content.length());
				    OutputStream outputStream = urlcon.getOutputStream();
					outputStream.write(content.getBytes());
					outputStream.close();
					urlcon.connect();	    
			
		      int code = urlcon.getResponseCode();
		      urlcon.disconnect();
		      if(code == 200){				
				android.util.Log.d("SMSDK", "sendLogWithoutDeviceInfo success");
			}  
		}
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		  
		  
		  
	}
	  
	  /** The older SDK's form: the pairs as one JSON object, as sendActionLogByThread sends them. */
	  public static void sendLogWithoutDeviceInfo(Context context, List<NameValuePair> params) throws JSONException {
		  JSONObject json = new JSONObject();
		  for (NameValuePair pair : params) {
			  json.put(pair.getName(), pair.getValue());
		  }
		  sendLogWithoutDeviceInfo(context, json.toString(), Utils.getDefaultUserAgentString(context));
	  }

	  public static String sendHttpRequestForOid(Context context,String url){
		  
			HttpURLConnection conn = null; 
			try {
				URL  serverURL = new URL(url);
				conn = (HttpURLConnection)serverURL.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.connect();
				int code = conn.getResponseCode();

				if (code == 200) {
					InputStream inputStream = conn.getInputStream();
					StringBuffer buffer = new StringBuffer();
					BufferedReader input;
					input = new BufferedReader(new InputStreamReader(inputStream));
					String tempLine = null ;
					while ((tempLine = input.readLine())!=null) {
						buffer.append(tempLine);
					}
					
					input.close();
					return buffer.toString();
				}
			}catch (Exception e) {
				e.printStackTrace();
				
			}
			return "";
		}
}
