/*
 * Stand-in for AdMob's banner view: a dark grey box that measures to its AdSize and, once asked
 * to load, calls its listener's onAdLoaded on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private AdSize size;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.DKGRAY);
	}

	public void setAdSize(AdSize size) {
		this.size = size;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) listener.postLoaded();
	}

	public void destroy() {
		listener = null;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = size.width < 0 ? MeasureSpec.getSize(widthSpec) : size.getWidthInPixels(getContext());
		setMeasuredDimension(width, size.getHeightInPixels(getContext()));
	}
}
