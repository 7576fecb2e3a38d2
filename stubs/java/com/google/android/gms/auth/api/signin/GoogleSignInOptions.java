/*
 * Stand-in for Google Play services sign-in (not rebuilt): the options that the sign-in API is
 * added with.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder {
		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestProfile() {
			return this;
		}

		public Builder requestEmail() {
			return this;
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			return this;
		}

		/**
		 * Ignores every request, while the real options carry the asked scopes.
		 */
		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
