/*
 * Helper shared by the test classes. device prepares the network and services, launch builds and
 * settles the game's activity, and settle and logged let tests wait for work and read the log.
 * device must run before launch in each test; start does both with WIFI and billing.
 */
package ru.dalnoto.cocos2dxtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.ConfigServer;
import stubs.StandInStore;

/** The host's part of the start: the device's network, the stand-in store and config server, then the game's activity. */
class Host {
	/**
	 * Each device call makes a new StandInStore; tests put owned items in it before launch.
	 */
	static StandInStore store;
	/**
	 * Keeps ConfigServer from being started a second time; the body is still reset on every call.
	 */
	private static boolean serving;

	/** A connected network of the given type name ("WIFI", "MOBILE"; null: none), and the store when billing is true. */
	static void device(String network, boolean billing) throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		if (!serving) ConfigServer.start(app.getString(R.string.extra_config));
		serving = true;
		// The body is read from a path relative to the working directory.
		ConfigServer.body = new String(Files.readAllBytes(Paths.get("stubs/extra_config.json")), "UTF-8");
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Both network types get an entry and only the named one is connected; a null network
		// leaves both disconnected.
		for (String name : new String[] {"WIFI", "MOBILE"}) {
			boolean on = name.equals(network);
			NetworkInfo info = ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
					name.equals("WIFI") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, on ? State.CONNECTED : State.DISCONNECTED);
			// Sets the type name so that getTypeName reports "WIFI" or "MOBILE".
			ReflectionHelpers.setField(info, "mTypeName", name);
			shadowOf(cm).setNetworkInfo(info.getType(), info);
		}
		store = new StandInStore(app);
		if (billing) {
			ResolveInfo resolved = new ResolveInfo();
			resolved.serviceInfo = new ServiceInfo();
			resolved.serviceInfo.packageName = "com.android.vending";
			resolved.serviceInfo.name = StandInStore.class.getName();
			// This intent matches the one IabHelper.startSetup queries, and binding that component
			// hands back the store as the service binder.
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), resolved);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", StandInStore.class.getName()), store);
		}
		// Every media source reports a 1000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static cocos2dxtest launch() throws Exception {
		cocos2dxtest game = Robolectric.buildActivity(cocos2dxtest.class).setup().get();
		settle();
		return game;
	}

	static cocos2dxtest start() throws Exception {
		device("WIFI", true);
		return launch();
	}

	/** Runs the main looper and waits for the app's worker threads until all is done. */
	static void settle() throws InterruptedException {
		// Three rounds, since work posted to the main looper can start a thread and a thread can
		// post again. Threads named "Thread-..." or "IabHelper..." are joined for up to 5 s each,
		// then the looper runs once more.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().startsWith("Thread-") || t.getName().startsWith("IabHelper")) t.join(5000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) return true;
		}
		return false;
	}
}
