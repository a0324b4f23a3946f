// Plain stand-in for the Google Play analytics tracker: keeps the screen name, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    String screenName;

    /** Enables advertising-id collection (nothing to enable here). */
    public void B0(boolean enabled) {
    }

    /** Sets the screen name. */
    public void H0(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit (dropped here). */
    public void E0(Map<String, String> hit) {
    }
}
