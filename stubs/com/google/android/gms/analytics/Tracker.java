/*
 * Stand-in for the Google Analytics tracker (not rebuilt): every hit is logged.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * This is ignored here; the library switches advertising-ID collection with it.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> logged = new HashMap<String, String>(hit);
        if (screenName != null) {
            logged.put("&cd", screenName);
        }
        Log.i("Analytics", trackingId + " hit " + logged);
    }
}
