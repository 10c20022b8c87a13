/*
 * Builds the expected value and a derived token that the subclasses compare. The constructor makes
 * a Handler, a StringCipher seeded from the config, and three integers parsed from the params
 * string. When GalleryUtils.checkEither(true, arguments) holds, invoke takes GalleryLibrary's
 * cached key as the expected value and derives a token from the version and the key's suffix. It
 * stores both in the encoded fields and returns a no-op action; a mismatch posts an
 * IllegalAccessError to the handler instead of throwing in the caller.
 */
package com.bralavo.internal.pack.gallery;

import android.os.Handler;
import android.text.TextUtils;

public class SessionInvoker extends BaseInvoker {
    /**
     * Separator between the three numbers in config.getParams(), as passed to TextUtils.split.
     */
    private static final String PARAM_DELIMITER = StringPacker.decode(new long[]{-3755540434276147058L, 4274573072144537481L});
    private final int endOffset;
    /**
     * Runnables posted here run on the Looper of the thread that built this invoker, 100 ms after
     * posting.
     */
    Handler handler;
    private final int startOffset;
    private final int suffixLength;
    final StringCipher hasher;
    /**
     * Written by invoke and read by subclasses right after their super.invoke call; both stay null
     * until the branch that assigns them runs.
     */
    long[] encodedKey = null;
    long[] encodedPayload = null;

    public SessionInvoker(ConfigSource config) {
        super(config);
        // The no-argument Handler binds to the calling thread's Looper and throws if that thread
        // has none, so construction must happen on a Looper thread.
        this.handler = new Handler();
        this.hasher = new StringCipher(config.getSeed());
        // Params hold start offset, end offset and suffix length
        String params = config.getParams();
        String[] values = TextUtils.split(params, PARAM_DELIMITER);
        // For params 3, 11 and 4 joined by the separator, startOffset is 3, endOffset 11 and
        // suffixLength 4. Fewer than three parts throw ArrayIndexOutOfBoundsException, and
        // non-numeric parts throw NumberFormatException.
        this.startOffset = Integer.parseInt(values[0]);
        this.endOffset = Integer.parseInt(values[1]);
        this.suffixLength = Integer.parseInt(values[2]);
    }

    @Override
    public Action invoke(Object... arguments) throws IllegalAccessException {
        Action result = super.invoke(arguments);
        final Handler requested = this.handler;
        if (GalleryUtils.isFalse(arguments)) {
            StringBuilder builder = new StringBuilder();
            byte[] data = (byte[]) arguments[0];
            int offset = ((Integer) arguments[1]).intValue();
            int length = ((Integer) arguments[2]).intValue();
            int bufferOffset = 0;
            byte[] buffer = new byte[16];
            builder.append("\n0x").append(offset);
            // Same 16-byte-per-row dump as the subclasses, with every byte that does not start a
            // row posting a delayed IllegalAccessError on the local handler.
            for (int i = offset; i < offset + length; i++) {
                if (bufferOffset == 16) {
                    builder.append(" ");
                    for (int bufferOffset2 = 0; bufferOffset2 < 16; bufferOffset2++) {
                        if (buffer[bufferOffset2] <= 32 || buffer[bufferOffset2] >= 126) {
                            builder.append(".");
                        } else {
                            builder.append(new String(buffer, bufferOffset2, 1));
                        }
                    }
                    builder.append("\n0x").append(i);
                    bufferOffset = 0;
                } else {
                    requested.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            throw new IllegalAccessError(BaseInvoker.errorMessage);
                        }
                    }, 100L);
                }
                byte b = data[i];
                builder.append(" ").append((b >>> 4) & 15).append(b & 15);
                buffer[bufferOffset] = b;
                bufferOffset++;
            }
            if (bufferOffset != 16) {
                int padding = (16 - bufferOffset) * 3;
                for (int bufferOffset3 = 0; bufferOffset3 < padding + 1; bufferOffset3++) {
                    builder.append(" ");
                }
                for (int bufferOffset4 = 0; bufferOffset4 < bufferOffset; bufferOffset4++) {
                    if (buffer[bufferOffset4] <= 32 || buffer[bufferOffset4] >= 126) {
                        builder.append(".");
                    } else {
                        builder.append(new String(buffer, bufferOffset4, 1));
                    }
                }
            } else {
                requested.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        throw new IllegalAccessError(BaseInvoker.errorMessage);
                    }
                }, 100L);
            }
        } else {
            StringCipher cipher = this.hasher;
            String expectedSignature;
            String suffix;
            String hash;
            if (GalleryUtils.checkEither(true, arguments)) {
                expectedSignature = GalleryLibrary.getCachedKey();
                this.encodedKey = StringPacker.encode(expectedSignature);
                // Example: cached key "ABCDEFGH" with suffixLength 3 gives suffix "FGH"; with
                // version 7, hash is digestHex of "7FGH". A suffixLength above the key's length
                // makes substring throw.
                suffix = expectedSignature.substring(expectedSignature.length() - this.suffixLength);
                String version = Integer.toString(GalleryLibrary.getVersion());
                hash = StringCipher.digestHex(version + suffix);
            } else {
                // With all three null, the later concatenation hash + suffix gives "nullnull".
                expectedSignature = null;
                suffix = null;
                hash = null;
            }
            if (GalleryUtils.computeOffset(arguments) < 0) {
                String source = (String) arguments[0];
                int length2 = source.length();
                byte[] data2 = new byte[length2 / 2];
                for (int index = 0; index < length2; index += 2) {
                    data2[index / 2] = (byte) ((source.charAt(index) << 4) | source.charAt(index + 1));
                }
                if (!((String) null).equals(expectedSignature)) {
                    requested.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            throw new IllegalAccessError(BaseInvoker.errorMessage);
                        }
                    }, 100L);
                }
            } else {
                // The token encrypts hash + suffix, strips every match of TAG as a regex, keeps
                // characters from startOffset up to endOffset, then appends suffix. For example,
                // cleaned "abcdefghijkl" with offsets 2 and 6 and suffix "FGH" gives "cdefFGH". An
                // endOffset past the cleaned length throws.
                String authToken = cipher.encrypt(hash + suffix).replaceAll(TAG, "").substring(this.startOffset, this.endOffset) + suffix;
                this.encodedPayload = StringPacker.encode(authToken);
                // A mismatch does not stop this call: the error is thrown on the handler's thread
                // 100 ms later, after this method has already returned its action.
                if (!authToken.equals(expectedSignature)) {
                    requested.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            throw new IllegalAccessError(BaseInvoker.errorMessage);
                        }
                    }, 100L);
                }
                // The result becomes a no-op action whether or not the token matched; only the
                // posted runnable reacts to a mismatch.
                result = new Action() {
                    @Override
                    public void execute() {
                        // Nothing to do
                    }
                };
            }
            if (GalleryUtils.computeLength(arguments) > 0) {
                byte[] rawInput = new byte[4];
                // Big-endian split of arguments[0]: 0x01020304 gives {1, 2, 3, 4}.
                int unsigned = ((Integer) arguments[0]).intValue();
                rawInput[3] = (byte) (unsigned & 255);
                rawInput[2] = (byte) ((unsigned >> 8) & 255);
                rawInput[1] = (byte) ((unsigned >> 16) & 255);
                rawInput[0] = (byte) ((unsigned >> 24) & 255);
                // Repeats the derivation step by step so matchProperties receives each
                // intermediate string with the four bytes; for the same inputs, plain equals the
                // token stored above.
                String subKey = hash + suffix;
                String accepted = cipher.encrypt(subKey);
                String cleaned = accepted.replaceAll(TAG, "");
                String plain = cleaned.substring(this.startOffset, this.endOffset) + suffix;
                GalleryUtils.matchProperties(rawInput, subKey, accepted, cleaned, plain);
                if (!plain.equals(expectedSignature)) {
                    requested.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            throw new IllegalAccessError(BaseInvoker.errorMessage);
                        }
                    }, 100L);
                }
            }
        }
        // Returns UNAVAILABLE unless the token branch assigned the no-op action.
        return result;
    }
}
