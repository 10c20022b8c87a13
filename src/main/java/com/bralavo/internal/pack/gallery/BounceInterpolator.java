/*
 * Turns time t in [0, 1] into a height: |sin 3πt| makes three arcs that touch 0 at 1/3 and 2/3,
 * shrunk by (1 − t)².
 */
package com.bralavo.internal.pack.gallery;

import android.view.animation.Interpolator;

/**
 * A jump off the floor that lands and bounces twice more, each time lower: three arcs from 0 back
 * to 0, the first reaching 1.
 */
public class BounceInterpolator implements Interpolator {

    /**
     * At t = 1/6 the sine is 1 and the decay is (5/6)², so dividing by this makes the result
     * exactly 1 there.
     */
    private static final float FIRST_PEAK = (float) ((5.0 / 6) * (5.0 / 6));

    @Override
    public float getInterpolation(float t) {
        float decay = (1f - t) * (1f - t);
        return Math.abs((float) Math.sin(3 * Math.PI * t)) * decay / FIRST_PEAK;
    }
}
