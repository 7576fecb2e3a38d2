/*
 * Stand-in for Google Play's in-app billing service (the Play Store's side, not rebuilt here). It
 * answers unpaid: it supports in-app billing, owns no purchase and knows no SKU details unless a
 * test's own call to own() or know() records one. A buy request gets the intent of the purchase
 * screen, whose result the device hands back to the activity.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	private final Context mContext;
	/** purchase token -> purchase data JSON and its signature */
	private final Map<String, String[]> mOwned = new LinkedHashMap<>();
	/** SKU -> SKU details JSON */
	private final Map<String, String> mDetails = new HashMap<>();

	public PlayBillingService(Context context) {
		mContext = context;
	}

	public void own(String purchaseJson, String signature) throws JSONException {
		mOwned.put(new JSONObject(purchaseJson).getString("purchaseToken"),
				new String[] {purchaseJson, signature});
	}

	public void know(String skuDetailsJson) throws JSONException {
		mDetails.put(new JSONObject(skuDetailsJson).getString("productId"), skuDetailsJson);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" counts here, while the real service also answers OK for "subs" where
		// subscriptions are supported.
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mDetails.containsKey(sku)) {
				details.add(mDetails.get(sku));
			}
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Intent screen = new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = response(RESULT_OK);
		bundle.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Ignores type and continuation token and leaves out INAPP_PURCHASE_ITEM_LIST, which the
		// real service also returns.
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : mOwned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
