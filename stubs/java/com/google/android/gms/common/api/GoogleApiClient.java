/*
 * Stand-in for Google Play services sign-in (not rebuilt): the client keeps its connection state
 * and the account signed in through it.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	private boolean mConnected;
	/** The account signed in through this client; set by the sign-in API, cleared by Plus. */
	public GoogleSignInAccount signedInAccount;

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public void connect() {
		// Connected at once, while the real client connects asynchronously and calls back when
		// done.
		mConnected = true;
		Log.d("GoogleApiClient", "connected");
	}

	public void disconnect() {
		mConnected = false;
		Log.d("GoogleApiClient", "disconnected");
	}

	public boolean isConnected() {
		return mConnected;
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		public Builder enableAutoManage(Activity activity, OnConnectionFailedListener listener) {
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public Builder addApi(Api<?> api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
