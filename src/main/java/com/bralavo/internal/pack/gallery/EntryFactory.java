/*
 * Holds the config, checks through verifyConfig that seed and params are set, and picks the
 * session class from the config's version.
 */
package com.bralavo.internal.pack.gallery;

import android.app.Application;
import android.text.TextUtils;

/**
 * Checks the registration config and builds the invoker that gives the library's module.
 */
public class EntryFactory {

    private final ConfigSource config;

    public EntryFactory(PackInfo config) {
        this.config = config;
    }

    /**
     * Throws when the config lacks its seed or offsets.
     */
    public void verifyConfig() {
        // isEmpty treats null and "" alike, so either one fails the check.
        if (TextUtils.isEmpty(config.getSeed()) || TextUtils.isEmpty(config.getParams())) {
            throw new IllegalStateException(BaseInvoker.errorMessage);
        }
    }

    public BaseInvoker createEntry(Application application, GalleryLibrary library) {
        // Any version other than 2 or 3, including 0 and negatives, gets a BlockSession.
        switch (config.getVersion()) {
            case 2:
                return new StreamSession(config);
            case 3:
                return new MacSession(config);
            default:
                return new BlockSession(config);
        }
    }
}
