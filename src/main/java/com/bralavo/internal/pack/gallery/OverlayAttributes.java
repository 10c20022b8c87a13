/*
 * Reads overlay settings from a TypedArray. addStringMappings ties six ids, from 1000 to 1005, to
 * attribute names from StringPoolExtended. Each read method finds the id's index through the
 * inherited getAttributeIndex and falls back to a default when the attribute is missing.
 */
package com.bralavo.internal.pack.gallery;

import android.content.res.TypedArray;
import android.util.SparseArray;

import com.bralavo.internal.pack.gallery.StringPool.StringPoolExtended;

public class OverlayAttributes extends AttributeMap {

    /**
     * Ids are keys for the SparseArray mapping, not TypedArray indexes; getAttributeIndex converts
     * them.
     */
    private static final int ATR_ENABLED = 1000;
    private static final int ATR_STROKE_WIDTH = 1001;
    private static final int ATR_ALPHA = 1002;
    private static final int ATR_MODE = 1003;
    private static final int ATR_SPACING = 1004;
    private static final int ATR_INSET = 1005;

    @Override
    void addStringMappings(SparseArray<String> arr) {
        arr.put(ATR_ENABLED, StringPoolExtended.overlayEnabled);
        arr.put(ATR_STROKE_WIDTH, StringPoolExtended.overlayStrokeWidth);
        arr.put(ATR_ALPHA, StringPoolExtended.overlayAlpha);
        arr.put(ATR_MODE, StringPoolExtended.overlayMode);
        arr.put(ATR_SPACING, StringPoolExtended.overlaySpacing);
        arr.put(ATR_INSET, StringPoolExtended.overlayInset);
    }

    public boolean readEnabled(TypedArray arr) {
        // Defaults: enabled true, stroke width 2 pixels, alpha 0.5, inset 0.25, mode 0, spacing
        // 0.25.
        return arr.getBoolean(getAttributeIndex(ATR_ENABLED), true);
    }

    public int readStrokeWidth(TypedArray arr) {
        return arr.getDimensionPixelSize(getAttributeIndex(ATR_STROKE_WIDTH), 2);
    }

    public float readAlpha(TypedArray arr) {
        return arr.getFloat(getAttributeIndex(ATR_ALPHA), 0.5f);
    }

    public float readInset(TypedArray arr) {
        return arr.getFloat(getAttributeIndex(ATR_INSET), 0.25f);
    }

    public int readMode(TypedArray arr) {
        return arr.getInt(getAttributeIndex(ATR_MODE), 0);
    }

    public float readSpacing(TypedArray arr) {
        return arr.getFloat(getAttributeIndex(ATR_SPACING), 0.25f);
    }

}
