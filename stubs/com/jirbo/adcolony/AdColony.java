/*
 * Stand-in for the AdColony video ad service (ad service, not rebuilt). No ad is ready unless a
 * caller (a test) makes one available with setAdAvailable.
 */
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

    private static boolean adAvailable = false;

    private AdColony() {
    }

    /**
     * Does nothing here, unlike AdColony, which sets up its ad service.
     */
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }

    public static void setAdAvailable(boolean available) {
        adAvailable = available;
    }

    static boolean isAdAvailable() {
        return adAvailable;
    }
}
