/*
 * Drives GooglePlayIABPlugin's static entry points against a fake Play billing service, then
 * checks the native calls recorded by ShadowBarCraft and the alert dialogs shown. Purchase JSON is
 * signed with a generated RSA key. Tests that need purchases accepted swap the plugin's helper for
 * one built on the matching public key; tests without the swap show the app's own key rejecting
 * the same signatures. Background work is awaited by polling while idling the main looper.
 */
package com.quarenor.bashyourlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayBillingService;
import com.quarenor.bashyourlord.util.IabHelper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.function.BooleanSupplier;

import nativelayer.ShadowBarCraft;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * GEM is in purchase state 0 and AXE in state 1; the query test expects only the state-0 item
	 * to be reported as owned.
	 */
	private static final String GEM = "{\"productId\":\"gem\",\"purchaseState\":0,\"developerPayload\":\"u1\",\"purchaseToken\":\"t1\"}";
	private static final String AXE = "{\"productId\":\"axe\",\"purchaseState\":1,\"developerPayload\":\"u2\",\"purchaseToken\":\"t2\"}";
	private static KeyPair keys;
	private PlayBillingService playStore;
	private BarCraft app;
	private GooglePlayIABPlugin plugin;

	@Before
	public void launch() throws Exception {
		// The field is static, so one key pair is made per class load and reused by every test.
		if (keys == null) {
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		playStore = new PlayBillingService(RuntimeEnvironment.getApplication());
		app = StartApp.launch(playStore).get();
		plugin = ReflectionHelpers.getField(app, "mGooglePlayIABPlugin");
	}

	/** Past the purchase check: the test's own helper, with the test's own public key. */
	private void useTestKey() {
		// Encodes the X.509 key as NO_WRAP base64, which IabHelper decodes. Setup is rerun because
		// a new helper has no service yet.
		plugin.mHelper = new IabHelper(app, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		plugin.mHelper.startSetup(result -> { });
		// Idling the main looper delivers the service connection, which sets mService before any
		// operation runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String sign(String data) throws Exception {
		// Signs the same getBytes() bytes with SHA1withRSA that verifyPurchase checks, so these
		// signatures verify under the test key.
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(keys.getPrivate());
		sig.update(data.getBytes());
		return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
	}

	/** Lets the helper's background thread finish and its answer reach the UI thread. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, for about 5 s. On timeout it returns quietly and the
		// next assertion reports the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void purchaseResult(int resultCode, String data, String signature) {
		// 10001 is the request code PayStart is expected to use. RESPONSE_CODE 0 leaves the
		// outcome to resultCode and the signature.
		app.onActivityResult(10001, resultCode, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
	}

	@Test
	public void setupWithoutBillingServiceShowsAlert() {
		// An unbindable action makes bindService fail, so setup fails synchronously with code 3
		// and the app alerts.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
				"com.android.vending.billing.InAppBillingService.BIND");
		StartApp.launch(playStore);
		assertTrue(alert().startsWith("Error: Problem setting up in-app billing"));
	}

	@Test
	public void queryReportsOwnedItemsByState() throws Exception {
		useTestKey();
		playStore.own(GEM, sign(GEM));
		playStore.own(AXE, sign(AXE));
		playStore.know("{\"productId\":\"gem\",\"price\":\"$1\"}");
		// SKUs are passed as one space-separated string.
		GooglePlayIABPlugin.queryInventoryAsync("gem axe");
		await(() -> GooglePlayIABPlugin.mInventory != null);
		// Expected order: the verified state-0 gem as item info, then axe as an exception
		// purchase, followed by a failure with code 3 naming its state.
		assertEquals(List.of("nativeOnReceiveItemInfo(gem, u1, " + GEM + ", " + sign(GEM) + ")",
				"nativeOnExceptionPurchase(" + AXE + ", " + sign(AXE) + ")",
				"nativeOnGooglePayFailedWithError(axe, u2, 3, Purchase state is 1)"), ShadowBarCraft.calls);
		assertEquals("{\"productId\":\"gem\",\"price\":\"$1\"}", GooglePlayIABPlugin.mInventory.mSkuMap.get("gem"));
		assertEquals(GEM, GooglePlayIABPlugin.getPurchaseDataBySKU("gem"));
		assertEquals(sign(GEM), GooglePlayIABPlugin.getSignatureBySKU("gem"));
		// An unknown SKU returns the literal text p is null, not null.
		assertEquals("p is null", GooglePlayIABPlugin.getSignatureBySKU("sword"));
	}

	@Test
	public void queryWithPlaceholderKeyRejectsOwnedPurchase() throws Exception {
		// Without useTestKey the app's own public key does not match the test signature.
		// Verification fails, the query alerts, and nothing reaches the native layer.
		playStore.own(GEM, sign(GEM));
		GooglePlayIABPlugin.queryInventoryAsync("gem");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(alert().startsWith("Error: Failed to query inventory"));
		assertEquals(List.of(), ShadowBarCraft.calls);
	}

	@Test
	public void purchaseVerifiedIsReportedAndKept() throws Exception {
		useTestKey();
		GooglePlayIABPlugin.queryInventoryAsync("gem");
		await(() -> GooglePlayIABPlugin.mInventory != null);
		GooglePlayIABPlugin.PayStart("gem", "u1");
		// The second PayStart meets the still-running purchase flow. The plugin is expected to
		// report the helper's IllegalStateException message with code 1.
		GooglePlayIABPlugin.PayStart("gem", "u1");
		assertEquals(10001, shadowOf(app).getLastIntentSenderRequest().requestCode);
		purchaseResult(Activity.RESULT_OK, GEM, sign(GEM));
		// After the verified result, the expected calls are nativeOnPurchased and then a code 0
		// entry naming sendToServerVerifyDeveloperPayload.
		assertEquals(List.of("nativeOnGooglePayFailedWithError(gem, u1, 1, Can't start async operation"
				+ " (launchPurchaseFlow) because another async operation (launchPurchaseFlow) is in progress.)",
				"nativeOnPurchased(gem, u1, " + GEM + ", " + sign(GEM) + ")",
				"nativeOnGooglePayFailedWithError(gem, u1, 0, sendToServerVerifyDeveloperPayload)"), ShadowBarCraft.calls);
		// The accepted purchase is expected to be kept for lookup by SKU.
		assertEquals(GEM, GooglePlayIABPlugin.getPurchaseDataBySKU("gem"));
	}

	@Test
	public void purchaseCancelledOrUnverifiedIsNotAccepted() throws Exception {
		GooglePlayIABPlugin.PayStart("gem", "u1");
		// Handling the cancel ends the flow, so the next PayStart can launch again.
		app.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("nativeOnGooglePayFailed()"), ShadowBarCraft.calls);

		GooglePlayIABPlugin.PayStart("gem", "u1");
		purchaseResult(Activity.RESULT_OK, GEM, sign(GEM));
		assertTrue(alert().startsWith("Error: Error purchasing: IabResult: Signature verification failed."));
		// A failed verification alerts but adds no native call beyond the earlier cancel.
		assertEquals(1, ShadowBarCraft.calls.size());
	}

	@Test
	public void consumeOwnedOrReportMissing() throws Exception {
		// Before any query there is no inventory to consume from.
		GooglePlayIABPlugin.PayEnd("gem");
		assertEquals("Error: PayEnd mInventory is null", alert());

		useTestKey();
		playStore.own(GEM, sign(GEM));
		GooglePlayIABPlugin.queryInventoryAsync("gem");
		await(() -> GooglePlayIABPlugin.mInventory != null);
		// Clearing drops the query's calls, so only consume results are compared.
		ShadowBarCraft.calls.clear();
		GooglePlayIABPlugin.PayEnd("gem");
		// The consume runs on a worker thread. Its native call comes from a listener posted after
		// the flag is cleared, so waiting for that call keeps the next PayEnd from meeting a
		// running operation.
		await(() -> !ShadowBarCraft.calls.isEmpty());
		// An SKU missing from the inventory is reported at once with UNKNOW and code 4.
		GooglePlayIABPlugin.PayEnd("sword");
		assertEquals(List.of("nativeOnConsumeFinished(" + GEM + ", " + sign(GEM) + ")",
				"nativeOnGooglePayFailedWithError(UNKNOW, u1, 4, purchase not found in server)"), ShadowBarCraft.calls);

		// Consuming gem a second time is expected to fail and surface as an alert.
		GooglePlayIABPlugin.PayEnd("gem");
		await(() -> alert().contains("consuming"));
		assertTrue(alert().startsWith("Error: Error while consuming"));
	}
}
