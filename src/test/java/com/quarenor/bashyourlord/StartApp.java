package com.quarenor.bashyourlord;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.ViewGroup;

import com.android.vending.billing.PlayBillingService;

import nativelayer.ShadowBarCraft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric, its host, doing the device's part and no more: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Makes billingService the Play Store's billing service, then launches BarCraft. */
	static ActivityController<BarCraft> launch(IBinder billingService) {
		// a new process: nothing pending, no inventory, the game told nothing yet
		BarCraft.mCurrentActivity = -2;
		// Static state survives between tests in the same JVM, so each launch resets it.
		GooglePlayIABPlugin.mInventory = null;
		ShadowBarCraft.calls.clear();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		// The Play Store bind intent resolves to billingService, so the helper's bindService
		// connects to it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "InAppBillingService"), billingService);
		return Robolectric.buildActivity(BarCraft.class).setup();
	}

	@Test
	public void start() {
		// Logs go to standard output so a manual run shows them.
		ShadowLog.stream = System.out;
		BarCraft app = launch(new PlayBillingService(RuntimeEnvironment.getApplication())).get();
		System.out.println("BarCraft shows: "
				+ ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
	}
}
