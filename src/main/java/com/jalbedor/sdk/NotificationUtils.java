package com.jalbedor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class NotificationUtils {

	
	public static final String NOTIFICATION_TIME_KEY = "notification_time";
	public static final String ASYNC_AFTER_TIME_KEY = "async_after_time";
	
	public static final String LASTUPLOADINSTALLLIST_KEY = "lastuploadinstall";
	public static long SDLASTDT = 0;
	static final String downloadStartTimeKey = "download_starttime";
	static final String checkPkgListKey = "checkpkglist_key";
	
	/**
	 * 获取上报task type
	 * @param context
	 * @return
	 */
	public static String getLastTaskType(Context context){
		String lasttasktype = "0";
		try{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			lasttasktype = preferences.getString("lasttasktype", "0");
		}catch(Exception exception){
			
		}
		return lasttasktype;
	}
	/**
	 * 保存上报task type
	 * @param context
	 */
	public static void saveLastTaskType(String tasktype, Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("lasttasktype", tasktype);
		editor.commit();
	}
	/**
	 * 获取上次上报安装列表的时间
	 * @param context
	 * @return
	 */
	public static long getLastUploadInstallList(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getLong(LASTUPLOADINSTALLLIST_KEY, -1);
	}
	/**
	 * 保存上次上报安装列表的时间
	 * @param lastTimeMillis
	 * @param context
	 */
	public static void saveLastUploadInstallList(long lastTimeMillis, Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(LASTUPLOADINSTALLLIST_KEY, lastTimeMillis);
		editor.commit();
	}
	/**
	 * 保存请求时间的时间戳
	 * @param timeStamp
	 * @param context
	 */
	public static void saveNotificationRequestTimeStamp(long timeStamp,Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(NOTIFICATION_TIME_KEY, timeStamp);
		editor.commit();
	
	}
	/**
	 * 获取请求时间的时间戳
	 * @param context 
	 * @return 返回 -1  无结果  
	 */
	public static long getNotificationRequestTimeStamp(Context context){
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getLong(NOTIFICATION_TIME_KEY, -1);
		
	}
	/**
	 * 获取多久同步一次数据的时间戳
	 * @param context 
	 * @return 默认 60000 毫秒
	 */
	public static long getSyncAterTimeStamp(Context context){
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getLong(ASYNC_AFTER_TIME_KEY, 1000*60);
		
	}

	/**
	 * 保存多久同步一次数据的时间戳
	 * @param timeStamp
	 * @param context
	 */
	public static void saveSyncAterTimeStamp(long timeStamp,Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(ASYNC_AFTER_TIME_KEY, timeStamp);
		editor.commit();
	}
	/**
	 * 保存下载的时间戳
	 * @param timeStamp
	 * @param context
	 */
	public static void saveDownloadStartTime(long timeStamp,Context context){
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(downloadStartTimeKey, timeStamp);
		editor.commit();
		
	}
		
	/**
	 * 获取开始下载的时间戳
	 * @param context
	 * @return
	 */
	public static long getDownStartTime(Context context){
		
		try{
			   
			SharedPreferences preferences  = PreferenceManager.getDefaultSharedPreferences(context);
			return preferences.getLong(downloadStartTimeKey, -1);
			
		}catch(Exception e){
			
		}
		return -1;
	}
	/**
	 * 检测 packagName 是否已经下载 没有安装
	 * @param packageName
	 * @param context
	 * @return
	 */
	
		public static boolean isHavePkgInSD(String packageName,Context context){
			
			String sdDir = Utils.getDownloadFolder(context, true);
			String pathFile = sdDir + packageName;
			File file = new File(pathFile);
			if(file.exists()){
				
				
				return true;
			}
			
			return false;
			
		}
		/***
		 * 删除掉多余的apk 的包名
		 * @param packageName
		 * @param context
		 */
		public static void removePkgInSD(String packageName,Context context){

			try{
				String sdDir = Utils.getDownloadFolder(context, true);
				String pathFile = sdDir + packageName;
				File file = new File(pathFile);
				if(file.exists()){
					file.delete();
				}
			}catch(Exception e){

			}

		}
		/**
		 * 将包名移除安装列表
		 * @param packageName
		 * @param context
		 */
	    public static void removeInstalledPkgName(String packageName,Context context){

			try {

				SharedPreferences  preferences = PreferenceManager.getDefaultSharedPreferences(context);
				String pkgNameList = preferences.getString(checkPkgListKey, "");
				pkgNameList = (";" + pkgNameList + ";").replace(";" + packageName + ";", ";");
				pkgNameList = pkgNameList.substring(1, Math.max(1, pkgNameList.length() - 1));
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(checkPkgListKey, pkgNameList);
				editor.commit();
			} catch (Exception e) {
			}

		}


	/**
	 * 设置安装过的应用条目
	 * @param packageName
	 * @param context
	 */
	public static void saveCheckPkgList(String packageName,Context context){

		try {

			String pkgNameList = getCheckPkgListString(context);
			if((";" + pkgNameList + ";").contains(";" + packageName + ";")){
				
				return;
			}

			String[] array = getCheckPkgList(pkgNameList);
			StringBuffer buffer = new StringBuffer();
			int start = 0;
			if(array.length >= 10 ){
				
				start = 1;
			}
			for(int i=start;i<=array.length -1;i++){

				buffer.append(array[i]).append(";");
			}

			pkgNameList = buffer.append(packageName).toString();
			SharedPreferences  preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(checkPkgListKey, pkgNameList);
			editor.commit();
		} catch (Exception e) {
		}

	}
  public static String getCheckPkgListString(Context context){

	  SharedPreferences preferences  = PreferenceManager.getDefaultSharedPreferences(context);

	  return preferences.getString(checkPkgListKey, "");

  }

	/**
	 * 拿到安装的包名的列表
	 * @param pkgNameList
	 * @return
	 */
	public static String[] getCheckPkgList(String pkgNameList){
		
		try{
			
		
			String[] array; 
			if(pkgNameList.trim().length() == 0){

				array = new String[0];
			}else{

				array = pkgNameList.split(";");
			}

			return array;	
		}catch(Exception e){

			return new String[0];
		}
		
	}	

	/**
	 * @param currentTimeStamp
	 * @param context
	 * @return
	 */
    public static boolean checkShouldRequestNotification(Context context,long currentTimeStamp){


	     if((currentTimeStamp - getNotificationRequestTimeStamp(context)) >= getSyncAterTimeStamp(context)){

		    return true;
	     } 
	       return false;
    }
}
