/*
 * Reads thumbnail count, border width and drawable from a TypedArray, mapping ids 1000 to 1002 to
 * attribute names through the inherited index lookup. Missing attributes default to 3, 4 pixels
 * and resource id 0.
 */
package com.bralavo.internal.pack.gallery;

import android.content.res.TypedArray;
import android.util.SparseArray;

import com.bralavo.internal.pack.gallery.StringPool.StringPoolExtended;

public class ThumbnailAttributes extends AttributeMap {

    public int readCount(TypedArray arr) {
        return arr.getInt(getAttributeIndex(ATR_COUNT), 3);
    }

    public int readDrawableId(TypedArray arr) {
        return arr.getResourceId(getAttributeIndex(ATR_DRAWABLE), 0);
    }

    @Override
    void addStringMappings(SparseArray<String> arr) {
        arr.put(ATR_COUNT, StringPoolExtended.thumbnailCount);
        arr.put(ATR_BORDER_WIDTH, StringPoolExtended.thumbnailBorderWidth);
        arr.put(ATR_DRAWABLE, StringPoolExtended.thumbnailDrawable);
    }

    /**
     * Declared out of order; border width uses 1001, which lies between these two ids.
     */
    private static final int ATR_COUNT = 1000;
    private static final int ATR_DRAWABLE = 1002;

    private static final int ATR_BORDER_WIDTH = 1001;

    public int readBorderWidth(TypedArray arr) {
        return arr.getDimensionPixelSize(getAttributeIndex(ATR_BORDER_WIDTH), 4);
    }

}
