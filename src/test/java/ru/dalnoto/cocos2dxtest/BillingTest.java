/*
 * Robolectric tests of the game's use of IabHelper: setup at launch, the inventory check for the
 * premium SKU, and the outcomes that handleActivityResult turns into dialogs, toasts and log
 * lines. Some tests launch through Host with a StandInStore answering. Others call the game's
 * listeners directly with hand-built IabResult and Purchase objects.
 */
package ru.dalnoto.cocos2dxtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ru.dalnoto.cocos2dxtest.util.IabResult;
import ru.dalnoto.cocos2dxtest.util.Inventory;
import ru.dalnoto.cocos2dxtest.util.Purchase;

/** The premium check at start and buying premium, through the store's answers. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Purchase JSON for the premium SKU: productId "premium", state 0 and payload "test".
	 */
	static final String PREMIUM = "{\"productId\":\"premium\",\"purchaseState\":0,\"developerPayload\":\"test\"}";

	@Test
	public void withoutBillingSetupFailsQuietlyAndBuyingAsksToCheckTheInternet() throws Exception {
		// Without billing, Host registers no service for the bind intent, so startSetup fails at
		// once with BILLING_UNAVAILABLE and binds nothing.
		Host.device("WIFI", false);
		cocos2dxtest game = Host.launch();
		assertTrue(Host.logged("FRIUTS", "Problem setting up in-app billing"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		game.onBuyButtonClicked(null);
		Host.settle();
		assertEquals(game.getString(R.string.msgCheckInet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getLastIntentSenderRequest());
	}

	@Test
	public void ownedPremiumThatDoesNotVerifyIsReported() throws Exception {
		Host.device("WIFI", true);
		// This signature does not verify against the app's key, so queryPurchases returns
		// IABHELPER_VERIFICATION_FAILED and the game must report the failed query in a dialog.
		Host.store.own("premium", PREMIUM, "c2lnbmF0dXJl");
		cocos2dxtest game = Host.launch();
		assertFalse(game.mIsPremium);
		assertTrue(Host.logged("FRIUTS", "Failed to query inventory"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void premiumInTheInventoryTurnsAdsOffWithoutTellingTheGame() throws Exception {
		cocos2dxtest game = Host.start();
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase(PREMIUM));
		// A null message makes the result's message just "0:OK"; the premium entry must turn ads
		// off but must not make the native call.
		game.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, null), inventory);
		assertTrue(game.mIsPremium);
		assertFalse(game.adEnabled);
		assertFalse(Host.logged("game", "test1"));
	}

	@Test
	public void theStoresAnswersToABuyEndAsTheCodeSays() throws Exception {
		cocos2dxtest game = Host.start();
		game.onBuyButtonClicked(null);
		// The buy button must use request code 10001, the code its results carry.
		assertEquals(10001, shadowOf(game).getLastIntentSenderRequest().requestCode);
		// A cancel with no data takes the IABHELPER_USER_CANCELLED branch and is only logged. Code
		// 6 with RESULT_OK gives the toast "Problem purchasing item. (response: 6:Error)".
		game.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		assertTrue(Host.logged("FRIUTS", "Purchasing canceled"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		game.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		Host.settle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem purchasing item"));
		Intent unverified = new Intent().putExtra("INAPP_PURCHASE_DATA", PREMIUM).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		game.onActivityResult(10001, Activity.RESULT_OK, unverified);
		Host.settle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Signature verification failed"));
		assertFalse(game.mIsPremium);
		ShadowLog.clear();
		// Request code 7 does not match, so handleActivityResult returns false and the game must
		// not log the handled message.
		game.onActivityResult(7, Activity.RESULT_OK, unverified);
		assertFalse(Host.logged("FRIUTS", "handled by IABUtil"));
	}

	@Test
	public void aPremiumPurchaseThanksTurnsAdsOffAndTellsTheGame() throws Exception {
		cocos2dxtest game = Host.start();
		game.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, null), new Purchase("{\"productId\":\"coins\"}"));
		// Each of the three checks must be false for a SKU other than premium.
		assertFalse(game.mIsPremium || !game.adEnabled || Host.logged("game", "test1"));
		game.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, null), new Purchase(PREMIUM));
		assertEquals(game.getString(R.string.msgThanks), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(game.mIsPremium);
		assertFalse(game.adEnabled);
		assertTrue(Host.logged("game", "makeNativeCall: test1"));
	}
}
