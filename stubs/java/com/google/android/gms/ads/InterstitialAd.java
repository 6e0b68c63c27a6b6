/*
 * Stand-in for AdMob's InterstitialAd: loads at once (its listener is told on the main thread),
 * and show() logs that it shows, under the tag "Ads".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		if (listener != null) listener.postLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		Log.d("Ads", "interstitial shown: " + adUnitId);
	}
}
