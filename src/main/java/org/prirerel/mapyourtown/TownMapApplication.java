package org.prirerel.mapyourtown;

import android.app.Application;
import android.os.Build;

/**
 * The application: gives the app id (also the town's file name) and tells emulators apart.
 */
public class TownMapApplication extends Application {
	private static TownMapApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static String getAppId() {
		return instance.getPackageName();
	}

	public static String getTownName() {
		return getAppId();
	}

	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk");
	}
}
