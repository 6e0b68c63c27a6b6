/* Stand-in for AdMob's AdListener: told on the main thread when an ad has loaded. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	/** The stand-in ads load at once: onAdLoaded comes next on the main thread. */
	void postLoaded() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onAdLoaded();
			}
		});
	}
}
