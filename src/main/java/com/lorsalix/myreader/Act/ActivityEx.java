/*
 * Base activity for the app's screens. In onCreate it applies the stored UI theme, registers
 * itself with AppMain and copies display metrics into static fields used by dpToPx. A static
 * lastActiveTime, written in onPause and by resetActiveTime, is compared in onResume to report
 * device info after a 30-second absence. For screens other than ActWelcome, the same check
 * relaunches the splash with a Join extra once AdManager.adRefreshInterval has passed. The handler
 * runs AppCommon.Task objects posted through postRunnable, and the remaining helpers measure
 * system bars through reflection or display metrics.
 */
package com.lorsalix.myreader.Act;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.Driver.AdManager;
import com.lorsalix.myreader.core.SettingsStore;
import com.lorsalix.myreader.core.Analytics;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Activity基类
 */
public class ActivityEx extends Activity {
	/**
	 * Theme index applied in onCreate. onResume recreates the activity when the stored value no
	 * longer matches it.
	 */
	private int                 theme					= 0;
    /**
     * A no-argument Handler binds to the looper of the thread constructing the activity.
     * postRunnable and postRunnableDelayed route tasks through it.
     */
    private Handler             handler					= new WeakActivityHandler(this);
	/**
	 * Static, so one value spans every ActivityEx subclass. It starts at class-load time and then
	 * holds the time the last screen paused.
	 */
	private static AtomicLong	lastActiveTime			= new AtomicLong(System.currentTimeMillis());
	private long				sessionStartTime		= 0;
	private String				pageName;

	/**
	 * Copied from the display metrics in each onCreate. It is 0 before the first onCreate, so
	 * dpToPx returns 0 until then.
	 */
	public static float			density					= 0.0f;
	public static int			screenHeight			= 1280;
	public static int			screenWidth				= 720;

    public void postRunnable(AppCommon.Task task){
       	Message msg = Message.obtain();
       	msg.obj = task;
       	handler.sendMessage(msg);
    }

    public void postRunnableDelayed(AppCommon.Task task, long delayMillis){
	    Message msg = Message.obtain();
	    msg.obj = task;
	    handler.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * Overrides dispatchMessage rather than handleMessage, so only messages whose obj is an
	 * AppCommon.Task do anything. Message callbacks and all other messages are dropped.
	 */
	private static class WeakActivityHandler extends Handler {
		private WeakReference<ActivityEx>	activityRef;

		private WeakActivityHandler(ActivityEx activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void dispatchMessage(Message msg) {
			if (msg.obj != null && msg.obj instanceof AppCommon.Task) {
				AppCommon.Task task = (AppCommon.Task)msg.obj;
				task.execute();
			}
		}
	}


	public ActivityEx(String pageName) {
		// Keeps only the simple class name, so "com.lorsalix.myreader.Act.ActWelcome" becomes
		// "ActWelcome". That name feeds the UI.Click and UI.UsageTime analytics keys.
		int idx = pageName.lastIndexOf('.');
		if(idx != -1) {
			this.pageName = pageName.substring(idx+1);
		}
		else {
			this.pageName = pageName;
		}
	}

	public void onPageReady() {
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppMain.getInstance().setCurrentActivity(this);
        
        int currentTheme = SettingsStore.getInstance().getInt("UI.CurrentTheme", 0);
        // setTheme must come before the subclass inflates its layout, so subclasses call
        // super.onCreate before setContentView.
        setTheme(AppCommon.getThemeStyle(currentTheme));
        theme = currentTheme;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
    }

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// Each of the three overloads adds the flag after the content is set, and only on API 19
		// or later.
		if(Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  //透明状态栏
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		if(Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  //透明状态栏
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		if(Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  //透明状态栏
		}
	}


	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, so AdManager.finishBrowser still gets a live activity.
		AdManager.getInstance().finishBrowser(this);
		super.onDestroy();
	}

	@Override
    protected void onResume() {
        super.onResume();

        com.analytics.agent.EventAgent.onResume(this);

        int currentTheme = SettingsStore.getInstance().getInt("UI.CurrentTheme", 0);
        if(currentTheme != theme) {
            // recreate does not stop this method, so the rest of onResume still runs on this
            // instance.
            recreate();
        }

        // Any layout with a btnBack view gets a handler that records UI.Click.<page>.Back and
        // finishes.
        View view = findViewById(R.id.btnBack);
        if(view != null) {
        	view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Analytics.getInstance().record("UI.Click." + pageName + ".Back");
					finish();
				}
			});
		}

        AppMain appMain = AppMain.getInstance();
        appMain.setCurrentActivity(this);

		sessionStartTime = System.currentTimeMillis();
		// A gap over 30000 ms since any screen last paused counts as reopening the app. A resume
		// 45 s after the last pause reports device info.
		if((sessionStartTime - lastActiveTime.get()) > 30000) {
			appMain.reportDeviceInfo();
			if(AppCommon.debugMode) {
				AppCommon.showToast("Reopen the app");
			}
		}

		// The splash is excluded so it cannot relaunch itself, and -1 turns the check off. With an
		// interval of 60000, a screen resumed 90 s after the last pause starts ActWelcome with
		// Join.
		if(!(this instanceof ActWelcome)) {
			long adRefreshInterval = AdManager.adRefreshInterval;
			if(adRefreshInterval != -1) {
				long currentTime = sessionStartTime;
				if ((currentTime - lastActiveTime.get()) > adRefreshInterval) {
					Intent joinIntent = new Intent(this, ActWelcome.class);
					joinIntent.putExtra("Join", "true");
					startActivityForResult(joinIntent, 8);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.analytics.agent.EventAgent.onPause(this);

		// Measures time since this screen's onResume and records it per page.
		long stayTime = System.currentTimeMillis() - sessionStartTime;
		if(stayTime > 0) {
			Analytics.getInstance().record("UI.UsageTime." + pageName, stayTime);
		}

		// Written on every pause, so the next onResume on any screen measures its gap from here.
		lastActiveTime.set(System.currentTimeMillis());
	}

	@Override
	public void startActivity(Intent intent) {
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		super.startActivity(intent);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		super.startActivity(intent, options);
	}

	@Override
	public void finish() {
		super.finish();
		// Called right after finish so the fade applies to this exit.
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}

	/**
	 * On API 19 and later, where setContentView made the status bar translucent, the v_blank view
	 * is resized to the status bar height so the content starts below it.
	 */
	protected void adjustStatusBarSpace(LinearLayout layoutTop) {
		if(Build.VERSION.SDK_INT >= 19) {
			View blankView = layoutTop.findViewById(R.id.v_blank);
			ViewGroup.LayoutParams params = blankView.getLayoutParams();
			params.height = getStatusBarHeight();
			layoutTop.updateViewLayout(blankView, params);
		}
	}

	/**
	 * Looks only at the most recent running task. It returns true only when that task's top
	 * activity belongs to another package, and false for a null or empty list.
	 */
	public static boolean isOtherAppOnTop(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
		if (task != null && !task.isEmpty()) {
			ActivityManager.RunningTaskInfo taskInfo = task.get(0);
			ComponentName componentName = taskInfo.topActivity;
			if(componentName != null && !componentName.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the framework's internal status_bar_height dimension id through reflection and
	 * resolves it for this display. Any failure leaves the default of 75.
	 */
	protected int getStatusBarHeight(){
		int result = 75;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object   o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(o).toString());
			result = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			Log.d("EX", "get status bar height fail");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * On API 17 and later, a usable height smaller than the real display height counts as a
	 * navigation bar, for example 2214 usable against 2340 real. Older versions use
	 * checkNavigationBarConfig.
	 */
	protected boolean hasNavigationBar(Context context) {
		boolean hasNavigationBar = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display d = windowManager.getDefaultDisplay();

			DisplayMetrics realDisplayMetrics = new DisplayMetrics();
			d.getRealMetrics(realDisplayMetrics);

			int realHeight = realDisplayMetrics.heightPixels;

			DisplayMetrics displayMetrics = new DisplayMetrics();
			d.getMetrics(displayMetrics);

			int displayHeight = displayMetrics.heightPixels;

			hasNavigationBar = (realHeight - displayHeight) > 0;

		} else {
			// 判断是否存在NavigationBar
			hasNavigationBar = checkNavigationBarConfig(context);
		}
		return hasNavigationBar;
	}

	/**
	 * Starts from the framework's config_showNavigationBar boolean when that resource exists, then
	 * lets the qemu.hw.mainkeys system property override it. "1" means no bar and "0" means a bar;
	 * any other value or a failed lookup keeps the config value.
	 */
	protected boolean checkNavigationBarConfig(Context context){
		boolean hasNavigationBar = false;
		Resources rs = context.getResources();
		int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0) {
			hasNavigationBar = rs.getBoolean(id);
		}
		try {
			Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method m = systemPropertiesClass.getMethod("get", String.class);
			String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
			if ("1".equals(navBarOverride)) {
				hasNavigationBar = false;
			} else if ("0".equals(navBarOverride)) {
				hasNavigationBar = true;
			}
		} catch (Exception e) {

		}
		return hasNavigationBar;
	}

	/**
	 * Uses the same reflection as getStatusBarHeight for navigation_bar_height, with 143 on
	 * failure.
	 */
	protected int getNavigationBarHeight(){
		int result = 143;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object   o = c.newInstance();
			Field field = c.getField("navigation_bar_height");
			int x = Integer.parseInt(field.get(o).toString());
			result = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			Log.d("EX", "get navigation bar height fail");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Restarts the inactivity clock without a pause, so the next onResume measures its gaps from
	 * now.
	 */
	public static void resetActiveTime() {
		lastActiveTime.set(System.currentTimeMillis());
	}

	/**
	 * Rounds half up to whole pixels, so 3 dp at density 1.5 is 4.5 and becomes 5.
	 */
	public static int dpToPx(float dpValue) {
		final float scale = density;
		return (int) (dpValue * scale + 0.5f);
	}
}
