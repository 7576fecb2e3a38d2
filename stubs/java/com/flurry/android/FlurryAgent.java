/*
 * Stand-in for Flurry analytics (com.flurry.android): it keeps the session here, logs its start,
 * and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static boolean sLogEnabled;
	private static String sApiKey;

	public static void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		sApiKey = apiKey;
		if (sLogEnabled) {
			Log.d("FlurryAgent", "init " + apiKey);
		}
	}

	public static void onStartSession(Context context) {
		Log.i("FlurryAgent", "session started for " + sApiKey);
	}
}
