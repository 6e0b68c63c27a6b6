/*
 * Connects to the store's billing service, lists owned items and runs a purchase, and reports each
 * outcome as an IabResult through one of the listener interfaces. startSetup must finish first: it
 * binds the service and stores it in mService, which queryPurchases and launchPurchaseFlow then
 * call. launchPurchaseFlow saves the request code and listener that handleActivityResult reads
 * later, when the activity passes its result on. Owned items and new purchases both pass
 * verifyPurchase before a Purchase is built. getResponseDesc turns any code into the text that
 * IabResult shows.
 */
package ru.dalnoto.cocos2dxtest.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3 of the store's service): setup, the owned items and the purchase flow.
 * Every purchase must carry the store's signature, verified against the app's public key.
 */
public class IabHelper {
	/**
	 * Codes 0 and up come from the store and the negative codes are the helper's own; each code
	 * from -1000 to -1008 has an entry in getResponseDesc.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final String ITEM_TYPE_INAPP = "inapp";

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	/**
	 * The application context, so the helper keeps no reference to the Activity passed in;
	 * bindService and the package name go through it.
	 */
	Context mContext;
	String mSignatureBase64;
	/**
	 * Null until onServiceConnected and again after a disconnect. Calls made then throw inside
	 * their try blocks and end as error results.
	 */
	IInAppBillingService mService;
	/**
	 * Set by launchPurchaseFlow only once the store returns a buy intent; handleActivityResult
	 * ignores results that carry any other request code.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the store's billing service and asks whether it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// If no service answers the bind intent, the listener hears BILLING_UNAVAILABLE at once
		// and nothing is bound; otherwise the result comes later, from onServiceConnected.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				// mService is set before the support check so the other methods can use it once
				// the listener reports success. 3 is the billing API version asked for here and in
				// the other calls below.
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					// A non-zero store code is passed through, e.g. 3 gives "Error checking for
					// billing v3 support. (response: 3:Billing Unavailable)".
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}

	/** Asks the store for the owned items on a worker thread and answers on the main thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The handler is bound to the main looper, so the listener runs on the main thread
		// whichever thread calls this.
		final Handler handler = new Handler(Looper.getMainLooper());
		// The worker thread is named "IabHelper inventory"; Host.settle in the tests waits on
		// threads whose names start with IabHelper.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					// Any exception, including one from a null mService, becomes
					// IABHELPER_REMOTE_EXCEPTION; inv still goes to the listener and may hold the
					// purchases added before the failure.
					response = queryPurchases(inv);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}, "IabHelper inventory").start();
	}

	/**
	 * Runs on the worker thread and returns the store's code if it is not OK. Otherwise it checks
	 * entries in order and stops at the first one that fails to verify. Both lists are read by the
	 * same index, so data at i must pair with the signature at i, and a missing list throws to the
	 * caller.
	 */
	int queryPurchases(Inventory inv) throws Exception {
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < data.size(); i++) {
			if (!verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
				logDebug("Purchase signature verification FAILED: " + data.get(i));
				return IABHELPER_VERIFICATION_FAILED;
			}
			// Only a verified entry is parsed; a later entry with the same SKU replaces the
			// earlier one in inv.
			inv.addPurchase(new Purchase(data.get(i)));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Starts the store's buy intent for a result; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// Failures before the intent starts go to the listener given here, not to
			// mPurchaseListener.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// A null BUY_INTENT throws here, after both fields are saved, and the catch reports
			// IABHELPER_SEND_INTENT_FAILED.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase flow."), null);
		}
	}

	/** Returns false for another request; else reads the store's answer and tells the purchase listener. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		IabResult result;
		Purchase purchase = null;
		// A missing intent or a missing extra counts as OK here; the branches below still catch
		// the null intent.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Branches are checked in order. A cancel wins even when data holds a code. A result code
		// other than OK or CANCELED gives IABHELPER_UNKNOWN_ERROR, while OK with store code 6
		// gives 6.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(resultCode == Activity.RESULT_OK ? response : IABHELPER_UNKNOWN_ERROR, "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// A missing purchase extra makes verifyPurchase return false and reports failed
			// verification; only JSON that fails to parse after a good signature reaches the
			// catch.
			try {
				if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} else {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
				}
			} catch (Exception e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase result: " + result);
		// A matching request returns true even when no listener was saved.
		if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** True only when signature is the store's SHA1withRSA signature of signedData under the X.509 key in base64PublicKey. */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// Any failure here, such as a bad key, bad base64 or a null argument, is caught below
			// and counts as not verified.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			// getBytes uses the platform default charset, so the signature must match that
			// encoding of the JSON.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Store codes 0 to 8 index the first table and helper codes -1000 to -1008 the second. For
	 * example, -1003 gives helper[3], "-1003:Purchase signature verification failed", while 9
	 * gives "9:Unknown".
	 */
	static String getResponseDesc(int code) {
		String[] store = {"OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned"};
		String[] helper = {"-1000:Unknown", "-1001:Remote exception during initialization", "-1002:Bad response received", "-1003:Purchase signature verification failed", "-1004:Send intent failed", "-1005:User cancelled", "-1006:Unknown purchase response", "-1007:Missing token", "-1008:Unknown error"};
		if (code >= 0 && code < store.length) return code + ":" + store[code];
		if (code <= -1000 && code > -1000 - helper.length) return helper[-1000 - code];
		return code + ":Unknown";
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
