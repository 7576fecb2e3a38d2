/*
 * Stand-in for Google Play services sign-in (not rebuilt): the sign-in screen's intent, and the
 * account that its result carries (extras id, displayName and email; none when the user backed
 * out).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
	static final int SIGN_IN_CANCELLED = 12501;
	private GoogleApiClient mClient;

	public Intent getSignInIntent(GoogleApiClient client) {
		mClient = client;
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String id = data == null ? null : data.getStringExtra("id");
		if (id == null) {
			return new GoogleSignInResult(new Status(SIGN_IN_CANCELLED), null);
		}
		GoogleSignInAccount account = new GoogleSignInAccount(id,
				data.getStringExtra("displayName"), data.getStringExtra("email"));
		if (mClient != null) {
			mClient.signedInAccount = account;
		}
		return new GoogleSignInResult(new Status(0), account);
	}
}
