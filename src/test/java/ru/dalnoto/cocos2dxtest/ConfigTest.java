/*
 * Robolectric tests that set the body ConfigServer returns, launch the game through Host, and
 * check which ad and in-app switches and ids it keeps. Host.device resets the body from
 * stubs/extra_config.json, so each test sets ConfigServer.body after calling it.
 */
package ru.dalnoto.cocos2dxtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.ConfigServer;

/** The remote config switches banner, interstitial and in-app purchase; anything else keeps the defaults. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Test
	public void onMobileDataAbsentSwitchesAreOn() throws Exception {
		Host.device("MOBILE", true);
		// With the enable switches absent, all three stay on and both ids are taken from the
		// document.
		ConfigServer.body = "{\"useMargins\":false,\"adMobID\":\"b\",\"interstitialID\":\"i\"}";
		cocos2dxtest game = Host.launch();
		assertTrue(game.adEnabled && game.interstitialEnabled && game.enableInApp);
		assertEquals("b", game.adMobId);
		assertEquals("i", game.interstitialId);
		assertTrue(Host.logged("Ads", "interstitial shown: i"));
	}

	@Test
	public void theConfigIsFetchedOffTheMainThread() throws Exception {
		Host.device("WIFI", true);
		Thread main = Thread.currentThread();
		boolean[] fetchedOnMain = {false};
		// Replaces the log stream to flag a getExtraConfig line written on the test's own thread,
		// which would mean the fetch ran on the main thread.
		ShadowLog.stream = new PrintStream(System.out) {
			@Override
			public void println(String line) {
				if (line.contains("call getExtraConfig") && Thread.currentThread() == main) fetchedOnMain[0] = true;
				super.println(line);
			}
		};
		Host.launch();
		assertFalse(fetchedOnMain[0]);
	}

	@Test
	public void switchedOffAdsKeepTheirIds() throws Exception {
		Host.device("WIFI", true);
		ConfigServer.body = "{\"useMargins\":true,\"enableAdMob\":false,\"adMobID\":\"b\",\"enableAdInterstitial\":false,\"interstitialID\":\"i\",\"enableInApp\":false}";
		cocos2dxtest game = Host.launch();
		assertFalse(game.adEnabled || game.interstitialEnabled || game.enableInApp);
		// Switched off, the banner keeps the id from resources and the interstitial id stays null,
		// even though the document has both.
		assertEquals(game.getString(R.string.admob_publisher_id), game.adMobId);
		assertNull(game.interstitialId);
		assertFalse(Host.logged("FRIUTS", "call showInterstitialAd"));
	}

	@Test
	public void badMissingOrUnfetchedDocumentsKeepTheDefaults() throws Exception {
		String full = "{\"useMargins\":true,\"enableAdMob\":false,\"interstitialID\":\"i\",\"enableInApp\":false}";
		// A document without useMargins, an empty, non-JSON or null body, and a launch with no
		// network must all keep the defaults; getExtraConfig is logged only when a network is
		// connected.
		String[][] cases = {{"WIFI", "{\"enableAdMob\":false,\"interstitialID\":\"i\",\"enableInApp\":false}"}, {"WIFI", ""}, {"WIFI", "not json"}, {"WIFI", null}, {null, full}};
		for (String[] c : cases) {
			ShadowLog.clear();
			Host.device(c[0], true);
			ConfigServer.body = c[1];
			cocos2dxtest game = Host.launch();
			assertTrue(game.adEnabled && game.interstitialEnabled && game.enableInApp);
			assertEquals(game.getString(R.string.admob_publisher_id), game.adMobId);
			assertNull(game.interstitialId);
			assertEquals(c[0] != null, Host.logged("FRUITS", "call getExtraConfig"));
		}
	}
}
