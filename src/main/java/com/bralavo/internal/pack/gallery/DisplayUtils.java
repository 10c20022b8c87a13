/*
 * Static helpers that reach the host application through GalleryLibrary: its display metrics, its
 * manifest meta-data and the library's name prefix, plus a resource-id lookup handed to the image
 * cache.
 */
package com.bralavo.internal.pack.gallery;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Display metrics, prefixed resource names and manifest meta-data of the host application.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static DisplayMetrics getMetrics() {
        return GalleryLibrary.getApplication().getResources().getDisplayMetrics();
    }

    /** The library's resource names carry its name as prefix: "name_item". */
    public static String withPrefix(String name) {
        // For example, a library name "lib" with "item" gives "lib_item".
        return GalleryLibrary.getLibraryName() + "_" + name;
    }

    /** The id of an attribute of the host package by name, 0 when there is none. */
    public static int getResourceId(String name) {
        // Delegates to whatever image cache CacheRegistry returns.
        return CacheRegistry.getImageCache().getResourceId(name);
    }

    /** A string from the application's manifest meta-data, null when absent. */
    public static String getManifestMetaData(String key) {
        try {
            // GET_META_DATA is needed, or ApplicationInfo.metaData is left unfilled.
            ApplicationInfo info = GalleryLibrary.getApplication().getPackageManager().getApplicationInfo(
                    GalleryLibrary.getPackageName2(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta == null ? null : meta.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package reads the same as a missing key: null.
            return null;
        }
    }
}
