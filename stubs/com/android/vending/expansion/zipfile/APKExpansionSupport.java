/*
 * Replacement for the store's expansion-file support library: finds the app's expansion zips
 * (main.<version>.<package>.obb, and the patch file when its version is not 0) in the app's obb
 * dir and opens them as one ZipResourceFile.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = ctx.getObbDir();
        ZipResourceFile result = new ZipResourceFile();
        // Unlike the library, which adds only expansion files that exist, this stub always opens
        // the main file, so a missing one throws IOException.
        result.addPatchFile(new File(obbDir, "main." + mainVersion + "." + packageName + ".obb"));
        if (patchVersion != 0) {
            result.addPatchFile(new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb"));
        }
        return result;
    }
}
