package com.c.video.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ColorAdjustEffect extends Effect{

    ColorMatrix colorMatrix = new ColorMatrix();
    Paint paint;

    public ColorAdjustEffect(int brightness, int contrast, int saturation, int hue) {
        // preConcat applies the new matrix first and postConcat applies it after the existing
        // ones. The result runs brightness, contrast, hue, then saturation, unlike the parameter
        // order.
        applyBrightness(colorMatrix, brightness);
        applyContrast(colorMatrix, contrast);
        applyHue(colorMatrix, hue);
        applySaturation(colorMatrix, saturation);
        paint = new Paint();
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);
    }

    /**
     * This table has 101 entries, indexed by a contrast amount of 0..100.
     */
    private static double[] curveTable = {0.000000, 0.010000, 0.020000, 0.040000, 0.050000, 0.060000, 0.070000, 0.080000, 0.100000, 0.110000, 0.120000, 0.140000, 0.150000, 0.160000, 0.170000, 0.180000, 0.200000, 0.210000, 0.220000, 0.240000, 0.250000, 0.270000, 0.280000, 0.300000, 0.320000, 0.340000, 0.360000, 0.380000, 0.400000, 0.420000, 0.440000, 0.460000, 0.480000, 0.500000, 0.530000, 0.560000, 0.590000, 0.620000, 0.650000, 0.680000, 0.710000, 0.740000, 0.770000, 0.800000, 0.830000, 0.860000, 0.890000, 0.920000, 0.950000, 0.980000, 1.000000, 1.060000, 1.120000, 1.180000, 1.240000, 1.300000, 1.360000, 1.420000, 1.480000, 1.540000, 1.600000, 1.660000, 1.720000, 1.780000, 1.840000, 1.900000, 1.960000, 2.000000, 2.120000, 2.250000, 2.370000, 2.500000, 2.620000, 2.750000, 2.870000, 3.000000, 3.200000, 3.400000, 3.600000, 3.800000, 4.000000, 4.300000, 4.700000, 4.900000, 5.000000, 5.500000, 6.000000, 6.500000, 6.800000, 7.000000, 7.300000, 7.500000, 7.800000, 8.000000, 8.400000, 8.700000, 9.000000, 9.400000, 9.600000, 9.800000, 10.000000};

    public static void applyHue(ColorMatrix cm, float value) {
        // Takes -180..180 degrees and converts to radians, so 90 gives PI/2.
        float angle = clampValue(value, 180f) / 180f * (float) Math.PI;
        if (angle != 0) {
            float cosVal = (float) Math.cos(angle);
            float sinVal = (float)Math.sin(angle);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            // Each row sums to 1, so greys are left unchanged by the rotation.
            float[] mat = new float[]

                    {

                            lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,

                            lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,

                            lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,

                            0, 0, 0, 1, 0,

                            0, 0, 0, 0, 1 };

            cm.postConcat(new ColorMatrix(mat));
        }
    }


    public static void applyBrightness(ColorMatrix cm, float value) {
        // Adds -100..100 to R, G and B on the 0..255 scale.
        float amount = clampValue(value, 100f);
        if (amount != 0) {
            float[] mat = new float[]{
                    1,0,0,0,amount,
                    0,1,0,0,amount,
                    0,0,1,0,amount,
                    0,0,0,1,0,
                    0,0,0,0,1
            };
            cm.preConcat(new ColorMatrix(mat));
        }
    }

    public static void applyContrast(ColorMatrix cm, int value) {
        int amount = (int) clampValue(value, 100f);
        if (amount != 0) {

            float x;
            if (amount < 0) {
                x = 127 + amount / 100f * 127;
            } else {
                // For an int, amount%1 is always 0, so x is read straight from curveTable.
                x = amount%1;
                if (x == 0) {x = (float) curveTable[amount];}
                else {x = (float) curveTable[amount] * (1 - x) + (float) curveTable[amount + 1] * x;}
                // For example, amount 50 reads 1.0, giving x = 254, a scale of 2 and an offset of
                // -63.5, so value 63.5 stays fixed.
                x = x * 127 + 127;
            }
            float[] mat = new float[]{
                    x/127,0,0,0,0.5f*(127-x),
                    0,x/127,0,0,0.5f*(127-x),
                    0,0,x/127,0,0.5f*(127-x),
                    0,0,0,1,0,
                    0,0,0,0,1
            };
            cm.postConcat(new ColorMatrix(mat));
        }
    }

    public static void applySaturation(ColorMatrix cm, float value) {
        float amount = clampValue(value, 100f);
        if (amount != 0) {
            // Positive amounts raise x up to 4, and -100 gives 0, which is full greyscale. Rows
            // sum to 1, so greys are unchanged.
            float x = 1+((amount > 0) ? 3 * amount / 100 : amount / 100);
            float lumR = 0.3086f;
            float lumG = 0.6094f;
            float lumB = 0.0820f;
            float[] mat = new float[]
                    {
                            (1-x)*lumR+x,(1-x)*lumG,(1-x)*lumB,0,0,
                            (1-x)*lumR,(1-x)*lumG+x,(1-x)*lumB,0,0,
                            (1-x)*lumR,(1-x)*lumG,(1-x)*lumB+x,0,0,
                            0,0,0,1,0,
                            0,0,0,0,1
                    };
            cm.postConcat(new ColorMatrix(mat));
        }
    }

    @Override
    public void applyEffect(Canvas destCanvas,Bitmap bmp){
        // Draws bmp at the origin through the colour matrix filter.
        destCanvas.drawBitmap(bmp,0,0, paint);
    }

    protected static float clampValue(float value, float limit){
        // Clamps value into -limit..limit.
        return Math.min(limit, Math.max(-limit,value));
    }
}
