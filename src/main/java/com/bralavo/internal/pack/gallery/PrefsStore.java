/*
 * Writes a string to the store chosen by number; every number opens GalleryLibrary.getPrefs().
 */
package com.bralavo.internal.pack.gallery;

import android.content.SharedPreferences;

/**
 * Writes values into the library's preferences.
 */
public final class PrefsStore {

    /** The library's own preferences file, GalleryLibrary.getPrefs(). */
    public static final int defaultStore = 0;

    private PrefsStore() {
    }

    private static SharedPreferences open(int store) {
        return GalleryLibrary.getPrefs();
    }

    public static void put(int store, String key, String value) {
        // apply updates memory at once and writes the file in the background, without reporting a
        // failure.
        open(store).edit().putString(key, value).apply();
    }
}
