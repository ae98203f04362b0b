// Stand-in for the Google Mobile Ads SDK (not served by any registry here); it shows no ads.
package com.google.android.gms.ads.initialization;

/** Stand-in initialisation status (no adapters). */
public interface InitializationStatus {
}
