/*
 * Registers two local keys against the carousel's style attributes and reads each from a
 * TypedArray through its index, using a fixed default when the attribute is unset.
 */
package com.bralavo.internal.pack.gallery;

import android.content.res.TypedArray;
import android.util.SparseIntArray;

import com.bralavo.lib.components.R;

/**
 * The carousel's attributes: its edge angle and view point.
 */
public class CarouselAttributes extends AttributeMap {

    /**
     * These keys only name entries of this map; ListAttributes and RatioAttributes also start
     * their own keys at 1000.
     */
    private static final int ATR_EDGE_ANGLE = 1000;
    private static final int ATR_VIEW_POINT = 1001;

    @Override
    void addIntMappings(SparseIntArray arr) {
        arr.put(ATR_EDGE_ANGLE, R.attr.dux_edgeAngle);
        arr.put(ATR_VIEW_POINT, R.attr.dux_viewPoint);
    }

    /** Edge angle in degrees, default 30. */
    public int readEdgeAngle(TypedArray arr) {
        return arr.getInt(getAttributeIndex(ATR_EDGE_ANGLE), 30);
    }

    /** View point, default outside (1). */
    public int readViewPoint(TypedArray arr) {
        return arr.getInt(getAttributeIndex(ATR_VIEW_POINT), 1);
    }
}
