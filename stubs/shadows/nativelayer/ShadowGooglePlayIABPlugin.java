/*
 * Stand-in for the game's native layer (libcocos2dcpp, C++ reached through JNI): it implements
 * GooglePlayIABPlugin's native methods by recording each call in ShadowBarCraft.calls and logging it.
 */
package nativelayer;

import com.quarenor.bashyourlord.GooglePlayIABPlugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayIABPlugin.class)
public class ShadowGooglePlayIABPlugin {

	@Implementation
	protected static void nativeOnFailed(String strItemKey, String strInfo) {
		ShadowBarCraft.record("nativeOnFailed", strItemKey, strInfo);
	}

	@Implementation
	protected static void nativeOnRestore(String strJsonPurchaseInfo, String strSignature) {
		ShadowBarCraft.record("nativeOnRestore", strJsonPurchaseInfo, strSignature);
	}

	@Implementation
	protected static void nativeOnReceiveItemInfo(String sku, String payload, String strJsonPurchaseInfo,
			String strSignature) {
		ShadowBarCraft.record("nativeOnReceiveItemInfo", sku, payload, strJsonPurchaseInfo, strSignature);
	}

	@Implementation
	protected static void nativeOnConsumeFinished(String strJsonPurchaseInfo, String strSignature) {
		ShadowBarCraft.record("nativeOnConsumeFinished", strJsonPurchaseInfo, strSignature);
	}

	@Implementation
	protected static void nativeOnExceptionPurchase(String strJsonPurchaseInfo, String strSignature) {
		ShadowBarCraft.record("nativeOnExceptionPurchase", strJsonPurchaseInfo, strSignature);
	}

	@Implementation
	protected static void nativeOnPurchased(String sku, String payload, String strJsonPurchaseInfo,
			String strSignature) {
		ShadowBarCraft.record("nativeOnPurchased", sku, payload, strJsonPurchaseInfo, strSignature);
	}

	@Implementation
	protected static void nativeOnGooglePayFailedWithError(String sku, String payload, int type,
			String errorInfo) {
		ShadowBarCraft.record("nativeOnGooglePayFailedWithError", sku, payload, type, errorInfo);
	}
}
