/*
 * Maps one local key to the scale attribute and reads it from a TypedArray.
 */
package com.bralavo.internal.pack.gallery;

import android.content.res.TypedArray;
import android.util.SparseIntArray;

import com.bralavo.lib.components.R;

/**
 * The scale of off-centre items in a scaling flow.
 */
public class RatioAttributes extends AttributeMap {

    private static final int ATR_RATIO = 1000;

    @Override
    void addIntMappings(SparseIntArray arr) {
        arr.put(ATR_RATIO, R.attr.dux_scale);
    }

    /** Default 0.7. */
    public float getRatio(TypedArray arr) {
        // 0.7 is used when the attribute is unset; the value is not clamped here.
        return arr.getFloat(getAttributeIndex(ATR_RATIO), 0.7f);
    }
}
