// Plain stand-in for the Google Play analytics tracker: keeps the screen name, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    /**
     * Only kept; real trackers attach it to later hits.
     */
    String screenName;

    /** Enables advertising-id collection (nothing to enable here). */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /** Sets the screen name. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit (dropped here). */
    public void send(Map<String, String> hit) {
    }
}
