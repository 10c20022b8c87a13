/*
 * Stand-in for the Vungle video ad service (ad service, not rebuilt). No ad is playable unless a
 * caller (a test) makes one available with setAdPlayable; playing it uses it up and reports a view
 * completed to the end.
 */
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {

    private static final VunglePub instance = new VunglePub();
    private static final int AD_LENGTH_MILLIS = 15000;

    private EventListener[] listeners = new EventListener[0];
    private boolean adPlayable = false;

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void setEventListeners(EventListener... eventListeners) {
        listeners = eventListeners;
    }

    public void setAdPlayable(boolean playable) {
        adPlayable = playable;
        for (EventListener l : listeners) {
            l.onAdPlayableChanged(playable);
        }
    }

    public boolean isAdPlayable() {
        return adPlayable;
    }

    /**
     * Unlike Vungle, which plays ads asynchronously, every callback runs inside this call, and
     * each event reaches all listeners before the next event begins.
     */
    public void playAd(AdConfig config) {
        if (!adPlayable) {
            for (EventListener l : listeners) {
                l.onAdUnavailable(null);
            }
            return;
        }
        adPlayable = false;
        for (EventListener l : listeners) {
            l.onAdStart();
        }
        for (EventListener l : listeners) {
            l.onVideoView(true, AD_LENGTH_MILLIS, AD_LENGTH_MILLIS);
        }
        for (EventListener l : listeners) {
            l.onAdEnd(true);
        }
    }
}
