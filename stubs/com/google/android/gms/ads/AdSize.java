// Stand-in for the Google Mobile Ads SDK (not served by any registry here); it shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

/** Stand-in banner size: the smart banner is screen wide and 50dp high. */
public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	public int getWidthInPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getHeightInPixels(Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
	}
}
