/*
 * Stand-in for the Facebook SDK (not rebuilt): login starts the login screen for result; its result
 * (extras id and email, or error) reaches the registered callback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	static final int LOGIN_REQUEST_CODE = 64206;
	private static final LoginManager sInstance = new LoginManager();

	public static LoginManager getInstance() {
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager,
			final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
			if (resultCode == Activity.RESULT_CANCELED) {
				callback.onCancel();
			} else if (data == null || data.hasExtra("error")) {
				callback.onError(new FacebookException(data == null ? "no result" : data.getStringExtra("error")));
			} else {
				// The token here is built only from the result's id and email extras, unlike the
				// Facebook SDK, whose token comes back from Facebook's own login.
				callback.onSuccess(new LoginResult(
						new AccessToken(data.getStringExtra("id"), data.getStringExtra("email"))));
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent("com.facebook.LOGIN");
		intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}
}
