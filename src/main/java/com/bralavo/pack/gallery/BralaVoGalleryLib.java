/*
 * Static entry point that initializes GalleryLibrary with the application, an EntryFactory over a
 * new PackInfo and the API key, optionally renaming the library; getResourcePrefix returns
 * GalleryLibrary's current library name.
 */
package com.bralavo.pack.gallery;

import android.app.Application;
import android.text.TextUtils;

import com.bralavo.internal.pack.gallery.EntryFactory;
import com.bralavo.internal.pack.gallery.GalleryLibrary;
import com.bralavo.internal.pack.gallery.PackInfo;

public class BralaVoGalleryLib {

    private BralaVoGalleryLib() {
    }

    public static String getResourcePrefix() {
        return GalleryLibrary.getLibraryName();
    }

    public static void register(String apiKey, Application app) {
        register(apiKey, app, null);
    }

    public static void register(String apiKey, Application app, String name) {
        GalleryLibrary library = GalleryLibrary.initialize(app,
                new EntryFactory(new PackInfo()), apiKey);
        // A null or empty name skips the rename.
        if (!TextUtils.isEmpty(name)) {
            library.setLibraryName(name);
        }
    }

}
