/* Stand-in for Google Play services sign-in (not rebuilt): the account that signed in. */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public final class GoogleSignInAccount {
	private final String mId;
	private final String mDisplayName;
	private final String mEmail;

	GoogleSignInAccount(String id, String displayName, String email) {
		mId = id;
		mDisplayName = displayName;
		mEmail = email;
	}

	public Uri getPhotoUrl() {
		// Always null here, while the real account gives the profile photo when one exists.
		return null;
	}

	public String getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getEmail() {
		return mEmail;
	}
}
