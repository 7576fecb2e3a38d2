/*
 * Parses the signed purchase JSON once, in the constructor. The opt getters turn missing fields
 * into "" or 0, so only malformed JSON throws. The JSON string as received and its signature are
 * kept so they can be passed on unchanged.
 */
package com.quarenor.bashyourlord.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase: the purchase data JSON that the billing service signed, and its signature. */
public class Purchase {
	private final String mSku;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	/**
	 * Left package-private so that IabHelper.consumeAsync can read the token.
	 */
	final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo: " + mOriginalJson;
	}
}
