/*
 * Robolectric test that launches the game through Host.start and checks the layout, the ids from
 * the served config, billing setup and the interstitial.
 */
package ru.dalnoto.cocos2dxtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the game's activity comes up on the host, reads the remote config and sets up billing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsWithAdsConfigAndBilling() throws Exception {
		cocos2dxtest game = Host.start();
		assertTrue(game.findViewById(R.layout.main) instanceof RelativeLayout);
		assertEquals("remote-banner-unit-id", game.adMobId);
		assertEquals("remote-interstitial-unit-id", game.interstitialId);
		// IabHelper's "Setup successful." message must reach the game's log, followed by the
		// non-premium inventory result.
		assertTrue(Host.logged("FRIUTS", "Setup successful"));
		assertTrue(Host.logged("FRIUTS", "User is NOT PREMIUM"));
		assertFalse(game.mIsPremium);
		assertTrue(Host.logged("Ads", "interstitial shown: remote-interstitial-unit-id"));
	}
}
