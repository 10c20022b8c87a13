/*
 * Stand-in for an AdColony video ad (ad service, not rebuilt). It is ready only when an ad was made
 * available, and showing it uses that ad up and reports it watched to the end.
 */
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {

    private AdColonyAdListener listener;

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isReady() {
        return AdColony.isAdAvailable();
    }

    public void show() {
        if (!isReady()) {
            return;
        }
        AdColony.setAdAvailable(false);
        // Both callbacks run at once, inside show, with no video played.
        if (listener != null) {
            listener.onAdColonyAdStarted(this);
            listener.onAdColonyAdAttemptFinished(this);
        }
    }
}
