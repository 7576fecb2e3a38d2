/*
 * Wraps a bound in-app billing service. startSetup binds it and stores the interface in mService,
 * and every later operation requires that interface through checkSetupDone. Inventory queries and
 * consumes run on a new thread and post their listener back to the main looper. A purchase starts
 * the store's buy screen and finishes only when the activity passes the screen's result to
 * handleActivityResult. mAsyncOperation, guarded by the instance lock, admits one operation at a
 * time from flagStartAsync until flagEndAsync, and each purchase the service returns passes
 * through verifyPurchase before it becomes a Purchase.
 */
package com.quarenor.bashyourlord.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speaks to Google Play's in-app billing service (version 3, item type "inapp"). One asynchronous
 * operation runs at a time. Every purchase's signature is verified against the app's public key
 * and a purchase that does not verify is not accepted.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Codes the helper makes itself are negative, so IabResult can carry them next to the
	 * service's own response codes.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_UNKNOWN_ERROR = -1008;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Carries listener callbacks from the worker threads back to the main thread.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Name of the running operation, or null when idle; only the two synchronized flag methods
	 * read or write it.
	 */
	private String mAsyncOperation;
	/**
	 * Request code of the last launched purchase; handleActivityResult claims only results that
	 * carry it.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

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
		// Binding and unbinding both go through this application context, whatever context the
		// caller passed.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the billing service and reports whether it supports in-app billing. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The connection callbacks arrive later on the main thread, so success is reported from
		// onServiceConnected rather than from this method.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect mService is null again, so checkSetupDone rejects operations
				// until the service reconnects.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks whether API version 3 supports one-time items; any nonzero code, or
					// -1001 on a remote failure, makes the result a failure.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false no connection will ever arrive. The listener is therefore
		// told synchronously with code 3, and mServiceConn is cleared so that dispose does not
		// unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Unbinds only when startSetup bound successfully; mServiceConn is null both before setup
		// and after a failed bind.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// With the listener dropped, a purchase result that arrives after dispose is still claimed
		// by handleActivityResult but reported to nobody.
		mPurchaseListener = null;
	}

	/** Lists the owned purchases and, when asked, the details of the given SKUs, off the UI thread. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Both checks throw IllegalStateException on the caller's thread before any thread starts.
		// Because setup is checked first, a missing service never leaves the async flag set.
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(() -> {
			Inventory inv = new Inventory();
			IabResult result;
			try {
				result = queryPurchases(inv);
				// Details are requested only after the owned purchases all verified. A -1003 skips
				// this query and returns with the verified purchases already in inv.
				if (result.isSuccess() && querySkuDetails) {
					result = querySkuDetails(inv, moreSkus);
				}
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing inventory: " + e);
			}
			// The flag is cleared before the post, so the listener may start the next operation
			// from inside its callback.
			flagEndAsync();
			final IabResult finalResult = result;
			// inv is delivered even on failure and holds whatever was added before the error.
			mUiHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inv));
		}).start();
	}

	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		boolean verificationFailed = false;
		// Each purchase JSON is paired with the signature at the same index. An item that fails is
		// logged and left out while the rest are still added, but the overall result becomes
		// -1003.
		for (int i = 0; i < data.size(); i++) {
			if (verifyPurchase(data.get(i), signatures.get(i))) {
				inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			} else {
				Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + data.get(i));
				verificationFailed = true;
			}
		}
		return verificationFailed
				? new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).")
				: new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(Inventory inv, List<String> moreSkus)
			throws RemoteException, JSONException {
		// Owned SKUs come first, then moreSkus without duplicates; for example, owned {gem} with
		// moreSkus [gem, axe] queries [gem, axe]. The order of the owned SKUs follows the HashMap.
		ArrayList<String> skus = new ArrayList<>(inv.mPurchaseMap.keySet());
		for (String sku : moreSkus) {
			if (!skus.contains(sku)) {
				skus.add(sku);
			}
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			// Each details JSON is stored unparsed under its productId; a later entry with the
			// same id replaces the earlier one.
			inv.mSkuMap.put(new JSONObject(json).getString("productId"), json);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Asks the service for a buy intent carrying extraData as the developer payload and starts it
	 * for result; handleActivityResult takes the result.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			// On success the async flag stays set and the listener is kept for
			// handleActivityResult, so the method returns without calling the listener.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
						new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Every failure path ends the operation here and reports synchronously with a null
		// purchase.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/** Takes the purchase screen's result; returns whether requestCode was the purchase flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left to the caller and do not end the operation.
		if (requestCode != mRequestCode) {
			return false;
		}
		flagEndAsync();
		IabResult result;
		Purchase purchase = null;
		// A missing RESPONSE_CODE extra counts as OK, which leaves resultCode to decide; a null
		// intent becomes -1002.
		int response = data == null ? IABHELPER_BAD_RESPONSE
				: data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Only RESULT_OK together with an OK response reaches verification. A cancel wins over any
		// response code: RESULT_CANCELED with code 7 reports 1.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// verifyPurchase rejects null or empty extras, so missing data fails here as -1003
			// before any JSON is parsed.
			if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else {
			// A result other than OK or canceled that carries an OK response code has no service
			// error to pass on, so it becomes -1008; otherwise the service code passes through.
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_ERROR : response,
					"Problem purchasing item.");
		}
		logDebug("Purchase result: " + result);
		if (mPurchaseListener != null) {
			mPurchaseListener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	/** Consumes the purchase by its token, off the UI thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(() -> {
			IabResult result;
			try {
				// The purchase is consumed by its token; the SKU appears only in the message.
				int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
				result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
						? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
			}
			flagEndAsync();
			final IabResult finalResult = result;
			mUiHandler.post(() -> listener.onConsumeFinished(purchase, finalResult));
		}).start();
	}

	/** SHA1withRSA over the purchase data, against the app's base64 X.509 public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		// A null or empty data string or signature is rejected before any cryptographic work.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed on every call. A malformed key or signature raises
			// IllegalArgumentException from Base64 or a GeneralSecurityException, and both are
			// caught as a failed check.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature is checked over the JSON string's getBytes() bytes, so the data must
			// be passed exactly as received.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	private void checkSetupDone(String operation) {
		if (mService == null) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private synchronized void flagStartAsync(String operation) {
		// A second start while one is running throws without touching the flag, so the running
		// operation keeps it.
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Clears the flag unconditionally, even when nothing is running; because it is public, code
	 * outside the helper can call it too.
	 */
	public synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
