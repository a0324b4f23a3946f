// Plain stand-in for the Google Play services API client and its connection-failed listener.
package com.google.android.gms.common.api;

public class f {
    public interface c {
        void d(com.google.android.gms.common.b connectionResult);
    }
}
