/* Stand-in for AdMob's AdListener: told on the main thread when an ad has loaded. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
