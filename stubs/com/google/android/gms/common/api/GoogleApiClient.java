// Plain stand-in for the Google Play services API client and its connection-failed listener.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

/**
 * No builder or connect, unlike the real client.
 */
public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }
}
