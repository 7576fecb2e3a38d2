/*
 * Drives BarCraft's static Google+ and Facebook sign-in handlers and answers the sign-in screen
 * each one starts. It then checks the events recorded by ShadowBarCraft and the state of the
 * activity's Google API client. Success passes id, email, an empty field and the provider name;
 * failure passes a numeric code.
 */
package com.quarenor.bashyourlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

import nativelayer.ShadowBarCraft;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private BarCraft app;
	private GoogleApiClient client;

	@Before
	public void launch() {
		app = StartApp.launch(new PlayBillingService(RuntimeEnvironment.getApplication())).get();
		client = ReflectionHelpers.getField(app, "mGoogleApiClient");
	}

	/** Starts a sign-in once (a repeated call starts nothing) and gives the screen's result. */
	private void signIn(Runnable handler, int resultCode, Intent data) {
		// Each handler runs twice to show that a pending sign-in blocks a second start.
		handler.run();
		handler.run();
		IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		shadowOf(app).receiveResult(started.intent, resultCode, data);
		// Idling lets any work that the result handling posted to the main looper run before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent account(String id, String email) {
		// Builds the result intent from id, displayName and email extras; email may be null.
		return new Intent().putExtra("id", id).putExtra("displayName", "Ann").putExtra("email", email);
	}

	@Test
	public void googleSignInReportsAccountThenSignOutRevokesAndReconnects() {
		signIn(BarCraft::handleGamePlayerUseGooglePlusLogin, Activity.RESULT_OK, account("g1", "ann@example.org"));
		assertEquals(List.of("nativeHandleGamePlayerUseGooglePlusAndFacebookLoginSucceedEvent(g1, ann@example.org, , Google+)"),
				ShadowBarCraft.calls);
		// A successful sign-in leaves the client connected.
		assertTrue(client.isConnected());

		// Sign-out is expected to clear the account, log the revoked access and leave the client
		// connected again.
		BarCraft.handleGamePlayerUseGooglePlusSignOut();
		assertNull(client.signedInAccount);
		assertTrue(BarCraftTest.logged("Plus", "access revoked"));
		assertTrue(client.isConnected());
	}

	@Test
	public void googleSignInBackedOutReportsStatusAndCanStartAgain() {
		BarCraft.handleGamePlayerUseGooglePlusSignOut();
		// Signing out before any connection only logs that the client is not connected.
		assertTrue(BarCraftTest.logged(BarCraft.TAG, "mGoogleApiClient.isConnected is false"));

		signIn(BarCraft::handleGamePlayerUseGooglePlusLogin, Activity.RESULT_CANCELED, null);
		// Backing out of Google sign-in reports status code 12501.
		assertEquals(List.of("nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(12501)"), ShadowBarCraft.calls);
		BarCraft.handleGamePlayerUseGooglePlusLogin();
		// The cancel cleared the pending sign-in, so a new login starts, with request code 0.
		assertEquals(0, shadowOf(app).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void facebookLoginReportsIdAndEmailOrEmptyEmail() {
		signIn(BarCraft::handleGamePlayerUseFacebookLogin, Activity.RESULT_OK, account("f1", "bob@example.org"));
		// A null email is expected to be reported as an empty string.
		signIn(BarCraft::handleGamePlayerUseFacebookLogin, Activity.RESULT_OK, account("f2", null));
		assertEquals(List.of("nativeHandleGamePlayerUseGooglePlusAndFacebookLoginSucceedEvent(f1, bob@example.org, , FaceBook)",
				"nativeHandleGamePlayerUseGooglePlusAndFacebookLoginSucceedEvent(f2, , , FaceBook)"), ShadowBarCraft.calls);
	}

	@Test
	public void facebookLoginCancelOrErrorReportsCode2() {
		// A cancel, an error extra and a result with no extras are each expected to report code 2.
		signIn(BarCraft::handleGamePlayerUseFacebookLogin, Activity.RESULT_CANCELED, null);
		signIn(BarCraft::handleGamePlayerUseFacebookLogin, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		signIn(BarCraft::handleGamePlayerUseFacebookLogin, Activity.RESULT_OK, new Intent());
		assertEquals(List.of("nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(2)",
				"nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(2)",
				"nativeHandleGamePlayerUseGooglePlusLoginFailedEvent(2)"), ShadowBarCraft.calls);
	}
}
