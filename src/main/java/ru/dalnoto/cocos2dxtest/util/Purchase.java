/*
 * Parses the store's purchase JSON once and keeps the text for toString; invalid JSON makes the
 * constructor throw JSONException.
 */
package ru.dalnoto.cocos2dxtest.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it in JSON.
 */
public class Purchase {
	String mSku;
	int mPurchaseState;
	String mDeveloperPayload;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		// Absent keys give "" or 0, so {"productId":"coins"} has state 0 and an empty payload.
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() { return mSku; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getDeveloperPayload() { return mDeveloperPayload; }

	@Override
	public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
