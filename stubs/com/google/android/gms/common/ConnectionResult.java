// Plain stand-in for the Google Play services connection result.
package com.google.android.gms.common;

/**
 * Holds no error code, unlike the real class.
 */
public class ConnectionResult {
}
