/*
 * Stand-in for the Vungle ad configuration (ad service, not rebuilt).
 */
package com.vungle.publisher;

public class AdConfig {

    private boolean incentivized;

    public void setIncentivized(boolean incentivized) {
        this.incentivized = incentivized;
    }

    public boolean isIncentivized() {
        return incentivized;
    }
}
