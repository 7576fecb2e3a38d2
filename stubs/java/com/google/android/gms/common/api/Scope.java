/*
 * Stand-in for Google Play services sign-in (not rebuilt): an OAuth scope that a client asks for.
 */
package com.google.android.gms.common.api;

public final class Scope {
	private final String mUri;

	public Scope(String uri) {
		mUri = uri;
	}

	@Override
	public String toString() {
		return mUri;
	}
}
