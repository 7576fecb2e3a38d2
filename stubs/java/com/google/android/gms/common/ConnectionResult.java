/*
 * Stand-in for Google Play services sign-in (not rebuilt): the outcome handed to a failed
 * connection's listener.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
