/*
 * Stand-in for the Facebook SDK (not rebuilt): it keeps the application context and talks to no
 * server.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	private static Context sContext;

	public static void sdkInitialize(Context context) {
		sContext = context;
		Log.d("FacebookSdk", "initialized for " + sContext.getPackageName());
	}
}
