/*
 * Each constant is built when StringPoolExtended is first used, by encoding its own name and
 * passing the result to decode. The outer class only hosts the helper.
 */
package com.bralavo.internal.pack.gallery;

/**
 * Names of the thumbnail and overlay attributes. Their packed values are not among the pools of
 * StringConstants that could be matched to them, so each stays an opaque token of its own name
 * and resolves to no attribute; the readers then use their written defaults.
 */
public final class StringPool {

    private StringPool() {
    }

    private static String token(String name) {
        // The token is "_" followed by 16 hex digits per long: "overlayMode", 11 characters, packs
        // into 4 longs and gives a 65-character token.
        return StringPacker.decode(StringPacker.encode(name));
    }

    public static final class StringPoolExtended {
        public static final String thumbnailCount = token("thumbnailCount");
        public static final String thumbnailBorderWidth = token("thumbnailBorderWidth");
        public static final String thumbnailDrawable = token("thumbnailDrawable");
        public static final String overlayEnabled = token("overlayEnabled");
        public static final String overlayStrokeWidth = token("overlayStrokeWidth");
        public static final String overlayAlpha = token("overlayAlpha");
        public static final String overlayMode = token("overlayMode");
        public static final String overlaySpacing = token("overlaySpacing");
        public static final String overlayInset = token("overlayInset");
    }
}
