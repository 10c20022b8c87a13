/*
 * Changes the brightness of an ARGB color by converting it to HSV, scaling or blending the value
 * channel, and converting back with the original alpha. Every call goes through one static HSV
 * array.
 */
package com.bralavo.internal.pack.gallery;

import android.graphics.Color;

public class ColorUtils {

    private static final float[] hsvBuffer = new float[3];
    private static final float[] hsvTempBuffer = new float[3];
    private static final int[] pairBuffer = new int[2];

    public static int adjustBrightness(int baseColor, float percentage) {
        // Uses the multiplicative branch.
        return adjustBrightness(baseColor, percentage, true);
    }

    public static int adjustBrightness(int baseColor, float percentage,
            boolean useMultiplicativeDarkening) {
        float[] hsv = ColorUtils.hsvBuffer;
        // The shared buffer is zeroed before each conversion.
        hsv[0] = 0F;
        hsv[1] = 0F;
        hsv[2] = 0F;
        Color.colorToHSV(baseColor, hsv);
        float originalBrightness = hsv[2];
        float newBrightness;
        if (useMultiplicativeDarkening) {
            // Multiplicative: a value of 0.5 with 0.2 becomes 0.6, and a negative percentage
            // darkens, so 0.8 with -0.25 becomes 0.6.
            newBrightness = originalBrightness * (1 + percentage);
        } else {
            // Moves toward full brightness by the given fraction: 0.8 with 0.2 becomes 0.8 + 0.2 ×
            // 0.2 = 0.84, against 0.96 in the multiplicative branch.
            newBrightness = originalBrightness
                    + (1 - originalBrightness) * percentage;
        }
        hsv[2] = newBrightness;
        // Alpha comes from the input, so only brightness changes.
        return Color.HSVToColor(Color.alpha(baseColor), hsv);
    }

    public static int darkenColor(int baseColor, float percentage) {
        // Negates the percentage and takes the multiplicative branch, so darkenColor(c, 0.25)
        // scales the value channel by 0.75.
        return adjustBrightness(baseColor, -percentage);
    }

}
