// Stand-in for Google Play services' ConnectionResult: why a client failed to connect. The location stand-in
// always connects, so it never makes one.
package com.google.android.gms.common;

/**
 * Unlike the real class, it carries no error code or resolution.
 */
public class ConnectionResult {
}
