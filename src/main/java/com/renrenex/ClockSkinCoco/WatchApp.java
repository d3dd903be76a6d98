/*
 * Holds process-wide state in statics: the Application instance set when the platform constructs
 * it, the current MainActivity, and visibility and resumed flags set by other components. It also
 * offers helpers for connectivity and screen size.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

public class WatchApp extends Application {

	private static WatchApp instance;
	private static boolean visible;
	private static boolean resumed;
	private static MainActivity mainActivity;
	public static boolean active = true;
	public static boolean debug = false;

	public WatchApp() {
		instance = this;
	}

	public static WatchApp getInstance() {
		return instance;
	}
	
	public static boolean isResumed () {
		return resumed;
	}

	public static boolean isVisible() {
		return visible;
	}
	
	public static MainActivity getMainActivity() {
		return mainActivity;
	}

	public static boolean isOffline (){
		ConnectivityManager connMgr = (ConnectivityManager) getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports offline unless an active network exists and is connected or connecting. A
		// missing connectivity service, or a NullPointerException while checking, also counts as
		// offline.
		boolean isOffline = true;
		try {
			if( connMgr != null && connMgr.getActiveNetworkInfo() != null ) {
				if (connMgr.getActiveNetworkInfo().isConnectedOrConnecting()) {
					isOffline = false;
				}
			}
		} catch (NullPointerException npe) {

		}
		return isOffline;
	}

	public int getScreenSize() {
		// Returns the shorter display side in pixels; for example, a 360 x 400 screen gives 360.
		return Math.min(getResources().getDisplayMetrics().widthPixels,getResources().getDisplayMetrics().heightPixels);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public static void setVisible(boolean visible) {
		WatchApp.visible = visible;
	}

	public static void setResumed(boolean resumed) {
		WatchApp.resumed = resumed;
	}

	public static void setMainActivity(MainActivity activity) {
		// A previously registered activity is finished before it is replaced, so only the newest
		// one stays tracked. Errors while finishing it are ignored.
		if( mainActivity != null ) {
			try {
				Log.d("WatchApp","Old MainActivity found :" + mainActivity);
				mainActivity.finish();
			} catch (Exception e) {}
		}
		mainActivity = activity;
	}

	public static void setPlaceholder (boolean ph) {
	}
}
