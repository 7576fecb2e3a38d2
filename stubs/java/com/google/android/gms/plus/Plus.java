/*
 * Stand-in for Google Play services sign-in (not rebuilt): Google+'s API, its scopes, and the
 * account calls on a client.
 */
package com.google.android.gms.plus;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
	public static final Api<Void> API = new Api<>();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
	public static final Account AccountApi = new Account();

	public static final class Account {
		public void clearDefaultAccount(GoogleApiClient client) {
			client.signedInAccount = null;
			Log.d("Plus", "default account cleared");
		}

		public void revokeAccessAndDisconnect(GoogleApiClient client) {
			// Revokes nothing with a server; it only forgets the account and disconnects.
			client.signedInAccount = null;
			Log.d("Plus", "access revoked");
			client.disconnect();
		}
	}
}
