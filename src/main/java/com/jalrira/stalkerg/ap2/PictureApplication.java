/*
 * Application subclass that lazily creates and caches one analytics tracker per TrackerType; its
 * lifecycle overrides only call the base class.
 */
package com.jalrira.stalkerg.ap2;

import android.app.Application;
import android.content.res.Configuration;

import java.util.HashMap;

public class PictureApplication extends Application {

    public enum TrackerType { APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER };


    HashMap<TrackerType, com.google.android.gms.analytics.Tracker> trackers = new HashMap<>();

    /**
     * Synchronized, so concurrent first calls for one type create a single tracker. APP_TRACKER is
     * built from a tracking-id string; GLOBAL_TRACKER and ECOMMERCE_TRACKER are both built from
     * the global_tracker XML but cached as separate instances.
     */
    synchronized com.google.android.gms.analytics.Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
            com.google.android.gms.analytics.Tracker t;
            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker("UA-XXXXXXX-X");
            } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
