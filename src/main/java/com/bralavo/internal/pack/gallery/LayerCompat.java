/*
 * Offers API-level tests alongside a direct call to View.setLayerType, which exists only from API
 * 11, so callers check the level before calling it.
 */
package com.bralavo.internal.pack.gallery;

import android.annotation.TargetApi;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

public class LayerCompat {

    @TargetApi(11)
    public static void setLayerTypeCompat(View view, int layerType, Paint paint) {
        // No version check happens here, and @TargetApi only silences lint. Below API 11 this
        // method is missing, so callers must test isHoneycombOrLater first.
        view.setLayerType(layerType, paint);
    }

    public static boolean isHoneycombOrLater() {
        return isApiLevelAtLeast(11);
    }

    public static boolean isApiLevelAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
