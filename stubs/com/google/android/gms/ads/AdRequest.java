/*
 * Stand-in for the Google Mobile Ads request (ad service, not rebuilt): a request carries nothing
 * and no ad is ever served for it.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
