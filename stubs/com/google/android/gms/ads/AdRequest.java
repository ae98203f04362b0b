// Stand-in for the Google Mobile Ads SDK (not served by any registry here); it shows no ads.
package com.google.android.gms.ads;

/** Stand-in ad request. */
public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
