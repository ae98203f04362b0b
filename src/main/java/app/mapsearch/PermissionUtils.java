/*
 * Checks and requests location permission through the AndroidX compat helpers, and reduces a
 * request's grant array to one yes or no. The request asks for both fine and coarse location,
 * while the check looks only at fine location.
 */
package app.mapsearch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests the location permission and reads permission request results.
 */
public class PermissionUtils {

	/** The outcome of a permission request. */
	public static class Result {
		private final boolean granted;

		Result(boolean granted) {
			this.granted = granted;
		}

		public boolean allGranted() {
			return granted;
		}
	}

	public static boolean hasLocationPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestLocationPermission(Activity activity, int requestCode) {
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
	}

	public static Result checkResults(String[] permissions, int[] grantResults) {
		// An empty result array, which Android delivers when a request is interrupted, counts as
		// not granted.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			// One denial among several results makes the whole result false; the permission names
			// are not examined.
			if (result != PackageManager.PERMISSION_GRANTED) granted = false;
		}
		return new Result(granted);
	}
}
