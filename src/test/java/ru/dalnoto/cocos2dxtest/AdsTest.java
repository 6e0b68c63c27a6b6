/*
 * Robolectric tests that drive the banner through AndroidHelper.showAdmob and showAds and the
 * interstitial through showInterstitialAd. They then read the layout rules, gravity, margins,
 * scale, visibility and measured size of game.adView and game.bannerView. Each test starts the
 * game with Host.start. The show helper wraps a placement in the JSON that showAdmob reads, then
 * runs Host.settle so posted work is done before the asserts.
 */
package ru.dalnoto.cocos2dxtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.google.android.gms.ads.AdView;

/** Banner placement from the game's JSON, showing and hiding it, and the interstitial. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * A placement is the gravity words, then four margins in top, right, bottom, left order, a
	 * scale and a size code; "center|bottom,5,6,7,8,2,1" gives margins 5,6,7,8, scale 2 and a
	 * 320x50 banner.
	 */
	static void show(String pos) throws Exception {
		AndroidHelper.showAdmob("{\"enabled\":true,\"pos\":\"" + pos + "\"}");
		Host.settle();
	}

	/**
	 * getRule returns 0 for a rule that is not set, so the tests check for a non-zero value.
	 */
	static int rule(cocos2dxtest game, int verb) {
		return ((RelativeLayout.LayoutParams) game.adView.getLayoutParams()).getRule(verb);
	}

	/**
	 * Width may be at most 800 and a height spec of 0 leaves height unbounded, so codes 5 and 7
	 * measure 800x50.
	 */
	static String size(AdView banner) {
		banner.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST), 0);
		return banner.getMeasuredWidth() + "x" + banner.getMeasuredHeight();
	}

	@Test
	public void theGamePlacesAndShowsABanner() throws Exception {
		cocos2dxtest game = Host.start();
		show("center|bottom,5,6,7,8,2,1");
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) game.adView.getLayoutParams();
		assertSame(game.findViewById(R.layout.main), game.adView.getParent());
		assertTrue(rule(game, RelativeLayout.ALIGN_PARENT_BOTTOM) != 0 && rule(game, RelativeLayout.CENTER_HORIZONTAL) != 0);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, game.adView.getGravity());
		assertEquals("5,6,7,8", params.topMargin + "," + params.rightMargin + "," + params.bottomMargin + "," + params.leftMargin);
		assertEquals(2f, game.adView.getScaleX(), 0);
		assertEquals(View.VISIBLE, game.adView.getVisibility());
		assertEquals("320x50", size(game.bannerView));
	}

	@Test
	public void placementWordsGiveTheirRules() throws Exception {
		cocos2dxtest game = Host.start();
		show("left|top,0,0,0,0,1,1");
		assertTrue(rule(game, RelativeLayout.ALIGN_PARENT_LEFT) != 0 && rule(game, RelativeLayout.ALIGN_PARENT_TOP) != 0);
		assertEquals(Gravity.LEFT | Gravity.TOP, game.adView.getGravity());
		show("right|center,0,0,0,0,1,1");
		assertTrue(rule(game, RelativeLayout.ALIGN_PARENT_RIGHT) != 0 && rule(game, RelativeLayout.CENTER_VERTICAL) != 0);
		assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, game.adView.getGravity());
	}

	@Test
	public void sizeCodesPickTheirSizeAndANewSizeReplacesTheBanner() throws Exception {
		cocos2dxtest game = Host.start();
		// Expected sizes for codes 1 to 7. Each new code must build a new banner and leave exactly
		// one child in the layout.
		String[] sizes = {"320x50", "468x60", "728x90", "300x250", "800x50", "160x600", "800x50"};
		for (int code = 1; code <= 7; code++) {
			AdView old = game.bannerView;
			show("center|top,0,0,0,0,1," + code);
			assertNotSame(old, game.bannerView);
			assertEquals(sizes[code - 1], size(game.bannerView));
			assertEquals(1, ((RelativeLayout) game.findViewById(R.layout.main)).getChildCount());
		}
		// Showing the code that is already shown keeps the same banner object.
		AdView smart = game.bannerView;
		show("center|top,0,0,0,0,1,7");
		assertSame(smart, game.bannerView);
		// showAdMob with no placement must give 320x50 at full width and keep the top rule. After
		// the qualifiers widen the screen to 1200dp it must give 728x90.
		game.showAdMob();
		assertEquals("320x50", size(game.bannerView));
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, game.adView.getLayoutParams().width);
		assertTrue(rule(game, RelativeLayout.ALIGN_PARENT_TOP) != 0);
		RuntimeEnvironment.setQualifiers("w1200dp-h600dp");
		game.showAdMob();
		assertEquals("728x90", size(game.bannerView));
	}

	@Test
	public void disabledPremiumAndShowAdsHideTheBannerAndBadPlacementsChangeNothing() throws Exception {
		cocos2dxtest game = Host.start();
		AndroidHelper.showAds(true);
		show("center|bottom,0,0,0,0,1,1");
		AndroidHelper.showAdmob("{\"enabled\":false}");
		Host.settle();
		assertEquals(View.GONE, game.adView.getVisibility());
		AndroidHelper.showAds(true);
		Host.settle();
		assertEquals(View.VISIBLE, game.adView.getVisibility());
		AdView banner = game.bannerView;
		// A placement with a single gravity word and a non-JSON string must leave the banner and
		// its bottom rule as they were.
		show("center,0,0,0,0,1,2");
		AndroidHelper.showAdmob("not json");
		assertSame(banner, game.bannerView);
		assertTrue(rule(game, RelativeLayout.ALIGN_PARENT_BOTTOM) != 0);
		// With mIsPremium set, the banner stays hidden through showAds, and even after being
		// forced visible and placed again.
		game.mIsPremium = true;
		AndroidHelper.showAds(true);
		Host.settle();
		assertEquals(View.GONE, game.adView.getVisibility());
		game.adView.setVisibility(View.VISIBLE);
		show("center|bottom,0,0,0,0,1,1");
		assertEquals(View.GONE, game.adView.getVisibility());
	}

	@Test
	public void theInterstitialNeedsAnIdAndIsNotShownToPremium() throws Exception {
		cocos2dxtest game = Host.start();
		ShadowLog.clear();
		// A premium player gets the displayInterstitial call logged under FRIUTS but no
		// "interstitial shown" under Ads; with a null id and no premium, nothing is shown either.
		game.mIsPremium = true;
		game.showInterstitialAd();
		Host.settle();
		assertTrue(Host.logged("FRIUTS", "call displayInterstitial"));
		assertFalse(Host.logged("Ads", "interstitial shown"));
		game.interstitialId = null;
		game.mIsPremium = false;
		game.showInterstitialAd();
		Host.settle();
		assertFalse(Host.logged("Ads", "interstitial shown"));
	}
}
