/*
 * Clamps ints and floats into a closed range.
 */
package com.bralavo.internal.pack.gallery;

public class MathUtils {

    public static int clampInt(int value, int min, int max) {
        // When min exceeds max the min test wins, so clampInt(5, 10, 0) returns 10.
        return value < min ? min : value > max ? max : value;
    }

    public static float clampFloat(float value, float min, float max) {
        // NaN fails both comparisons and comes back unchanged.
        return value < min ? min : value > max ? max : value;
    }

}
