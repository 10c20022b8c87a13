/*
 * Supplies the ConfigSource values that EntryFactory reads; the seed and version are computed from
 * GalleryLibrary on each call, and the rest are fixed.
 */
package com.bralavo.internal.pack.gallery;

/**
 * The configuration the library registers with: the session kind, the seed of its token cipher
 * and the token's offsets (start, end and suffix length, joined by the packed delimiter).
 */
public class PackInfo implements ConfigSource {

    /**
     * Whatever StringPacker.decode gives for this array, worked out once when the class loads.
     */
    private static final String PARAM_DELIMITER = StringPacker.decode(new long[]{-3755540434276147058L, 4274573072144537481L});

    @Override
    public String getAlgorithm() {
        return "AES";
    }

    @Override
    public String getName() {
        return "gallery";
    }

    @Override
    public String getParams() {
        // The int on the left joins the String delimiter, so the whole expression is string
        // concatenation, not addition.
        return 3 + PARAM_DELIMITER + 23 + PARAM_DELIMITER + 8;
    }

    @Override
    public String getPayload() {
        return BaseInvoker.PAYLOAD_KEY;
    }

    @Override
    public String getSeed() {
        // When it returns, this is a 64-character hex digest and never empty, so verifyConfig's
        // seed check passes.
        return StringCipher.digestHex(GalleryLibrary.getPackageName2());
    }

    /**
     * 1: BlockSession, 2: StreamSession, 3: MacSession.
     */
    @Override
    public int getVersion() {
        return GalleryLibrary.getVersion();
    }
}
