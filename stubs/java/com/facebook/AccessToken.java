/*
 * Stand-in for the Facebook SDK (not rebuilt): the token of the user who logged in, with the
 * profile fields that the user agreed to share.
 */
package com.facebook;

import java.util.HashMap;
import java.util.Map;

public final class AccessToken {
	final Map<String, String> mUser = new HashMap<>();

	public AccessToken(String userId, String email) {
		mUser.put("id", userId);
		if (email != null) {
			mUser.put("email", email);
		}
	}
}
