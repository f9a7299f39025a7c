package solutions.trilobite.geologymapslibrary;

import android.app.ActivityManager;

import base.BaseApplication;

import logging.Logger;

/**
 * Application class that checks the total RAM present on the device at startup.
 */
public class LeakCanaryApp extends BaseApplication {

	/** Debug-only behaviour: both stay off in this build. */
	public static boolean keepHistory = false;
	public static boolean isDebug = false;
	static boolean highRam = false;
	static int totalRamMb = 0;
	@Override
	public void onCreate() {
		super.onCreate();
		final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		if(null != activityManager) {
			activityManager.getMemoryInfo(memInfo);
			// Bytes to megabytes: 2147483648 gives 2048, above 1750, so highRam is set.
			totalRamMb = (int) (memInfo.totalMem/1024/1024);
		} else {
			// Without an ActivityManager the device is treated as having plenty of RAM.
			totalRamMb = 9999;
		}
		if(totalRamMb > 1750) {
			highRam = true;
		}
		Logger.debug("Total RAM is " + totalRamMb + " MB - " + highRam);
		Logger.debug("onCreate()");
	}
}
