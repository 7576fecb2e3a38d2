/*
 * Stand-in for the Facebook SDK (not rebuilt): a "me" request answers, on the main thread, with
 * those of the requested fields that the token's user shares, or null for a token with no user.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GraphRequest {
	private final AccessToken mToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		mToken = token;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void executeAsync() {
		// Built from the token's own fields, while the real request fetches them from the Graph
		// API.
		new Handler(Looper.getMainLooper()).post(() -> {
			Map<String, String> me = new HashMap<>();
			for (String field : mParameters.getString("fields", "id").split(",")) {
				String value = mToken.mUser.get(field.trim());
				if (value != null) {
					me.put(field.trim(), value);
				}
			}
			mCallback.onCompleted(mToken.mUser.get("id") == null ? null : new JSONObject(me), new GraphResponse());
		});
	}
}
