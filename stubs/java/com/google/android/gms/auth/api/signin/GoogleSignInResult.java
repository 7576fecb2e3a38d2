/* Stand-in for Google Play services sign-in (not rebuilt): the outcome of a sign-in. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
	private final Status mStatus;
	private final GoogleSignInAccount mAccount;

	GoogleSignInResult(Status status, GoogleSignInAccount account) {
		mStatus = status;
		mAccount = account;
	}

	public Status getStatus() {
		return mStatus;
	}

	public boolean isSuccess() {
		return mStatus.getStatusCode() == 0;
	}

	public GoogleSignInAccount getSignInAccount() {
		return mAccount;
	}
}
