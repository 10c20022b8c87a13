/*
 * Maps six local keys to the reflection and effect attributes, with readers that index a
 * TypedArray through those keys and fall back to fixed defaults.
 */
package com.bralavo.internal.pack.gallery;

import android.content.res.TypedArray;
import android.util.SparseIntArray;

import com.bralavo.lib.components.R;

/**
 * The reflection attributes every flow gallery reads.
 */
public class ListAttributes extends AttributeMap {

    private static final int ATR_EFFECT_TYPE = 1000;
    private static final int ATR_EFFECT_STRENGTH = 1001;
    private static final int ATR_REFLECTED = 1002;
    private static final int ATR_FLOOR_GAP = 1003;
    private static final int ATR_REFLECTION_STRENGTH = 1004;
    private static final int ATR_REFLECTION_HEIGHT = 1005;

    @Override
    void addIntMappings(SparseIntArray arr) {
        arr.put(ATR_EFFECT_TYPE, R.attr.dux_effectType);
        arr.put(ATR_EFFECT_STRENGTH, R.attr.dux_effectStrength);
        arr.put(ATR_REFLECTED, R.attr.dux_reflected);
        arr.put(ATR_FLOOR_GAP, R.attr.dux_floorGap);
        arr.put(ATR_REFLECTION_STRENGTH, R.attr.dux_reflectionStrength);
        arr.put(ATR_REFLECTION_HEIGHT, R.attr.dux_reflectionHeight);
    }

    /**
     * The ids to obtain the TypedArray from, taken from AttributeMap's getSortedValues over the
     * mappings above.
     */
    public int[] getAttributeIds() {
        return getSortedValues();
    }

    /**
     * Defaults: no effect, effect strength 0.5, reflected, floor gap 4 px, reflection strength
     * 0.4, reflection a third of the item's height.
     */
    public int readEffectType(TypedArray arr) {
        // ReflectiveFlowFrame treats 0 as no dimming.
        return arr.getInt(getAttributeIndex(ATR_EFFECT_TYPE), 0);
    }

    public float readEffectStrength(TypedArray arr) {
        // The frame clamps this to [0, 1], and the rotation flow scales it by an item's distance
        // from the centre.
        return arr.getFloat(getAttributeIndex(ATR_EFFECT_STRENGTH), 0.5f);
    }

    public boolean readReflected(TypedArray arr) {
        return arr.getBoolean(getAttributeIndex(ATR_REFLECTED), true);
    }

    public int readFloorGap(TypedArray arr) {
        // The default is 4 raw pixels with no density scaling; a dimension given in dp is
        // converted and rounded to pixels.
        return arr.getDimensionPixelSize(getAttributeIndex(ATR_FLOOR_GAP), 4);
    }

    public float readReflectionStrength(TypedArray arr) {
        // This becomes the alpha at the top of the fade: 0.4 gives 102 of 255.
        return arr.getFloat(getAttributeIndex(ATR_REFLECTION_STRENGTH), 0.4f);
    }

    public float readReflectionHeightFactor(TypedArray arr) {
        // Example: a 300 px item gets round(300 × 0.33) = 99 px of reflection.
        return arr.getFloat(getAttributeIndex(ATR_REFLECTION_HEIGHT), 0.33f);
    }
}
