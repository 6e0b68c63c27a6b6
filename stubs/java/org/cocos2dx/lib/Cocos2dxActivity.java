/*
 * Stand-in for the cocos2d-x engine's activity: no renderer, only the members that the game's
 * activity uses (the frame layout that holds the game's views, the static context, onCreate).
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private static Context sContext;
	protected FrameLayout framelayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		framelayout = new FrameLayout(this);
		setContentView(framelayout);
	}

	public static Context getContext() {
		return sContext;
	}
}
