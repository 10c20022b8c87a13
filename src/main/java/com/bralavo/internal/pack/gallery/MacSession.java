/*
 * Follows the same flow as BlockSession on top of SessionInvoker. After super.invoke it decodes
 * encodedKey and encodedPayload and compares the two strings. When they differ, it returns an
 * action that calls ToastCompat on each run and shows a toast on every 32nd; a matching pair keeps
 * the parent's action. When GalleryUtils.isFalse(arguments) holds, it only formats a byte dump and
 * posts delayed IllegalAccessError runnables.
 */
package com.bralavo.internal.pack.gallery;

public class MacSession extends SessionInvoker {
    public MacSession(ConfigSource config) {
        super(config);
    }

    @Override
    public Action invoke(Object... arguments) throws IllegalAccessException {
        // Must come first: the parent call computes and stores the encoded key and token that are
        // read further down.
        Action result = super.invoke(arguments);
        if (GalleryUtils.isFalse(arguments)) {
            StringBuilder builder = new StringBuilder();
            byte[] data = (byte[]) arguments[0];
            int offset = ((Integer) arguments[1]).intValue();
            int length = ((Integer) arguments[2]).intValue();
            int bufferOffset = 0;
            byte[] buffer = new byte[16];
            builder.append("\n0x").append(offset);
            // Rows hold 16 bytes. A full row gets its printable column and a new "0x" header with
            // the index in decimal. Any other byte posts a Runnable that throws IllegalAccessError
            // on the handler's thread after 100 ms.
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
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            throw new IllegalAccessError(BaseInvoker.errorMessage);
                        }
                    }, 100L);
                }
                byte b = data[i];
                // Nibbles print as decimal numbers rather than hex digits, so byte 0x7F yields "
                // 715".
                builder.append(" ").append((b >>> 4) & 15).append(b & 15);
                buffer[bufferOffset] = b;
                bufferOffset++;
            }
            if (bufferOffset != 16) {
                // With 4 bytes in the last row, 12 empty slots times 3 gives 36 spaces, plus one
                // more, before the printable column.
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
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        throw new IllegalAccessError(BaseInvoker.errorMessage);
                    }
                }, 100L);
            }
        } else {
            String authToken;
            String secret;
            if (GalleryUtils.computeOffset(arguments) < 0) {
                String codes = (String) arguments[0];
                int length2 = codes.length();
                byte[] buffer2 = new byte[length2 / 2];
                for (int index = 0; index < length2; index += 2) {
                    // Uses char codes directly: "AB" gives (65 << 4) | 66 = 0x452, kept as byte
                    // 0x52. An odd length makes charAt throw on the final pair.
                    buffer2[index / 2] = (byte) ((codes.charAt(index) << 4) | codes.charAt(index + 1));
                }
                if (!((String) null).equals(null)) {
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            throw new IllegalAccessError(BaseInvoker.errorMessage);
                        }
                    }, 100L);
                }
                authToken = null;
                secret = null;
            } else {
                long[] key = this.encodedKey;
                long[] payload = this.encodedPayload;
                // secret is the cached key the parent encoded, and authToken is the token the
                // parent derived; both arrays stay null if the parent took its other branch.
                secret = StringPacker.decode(key);
                if (GalleryUtils.isFalse(secret, key, payload)) {
                    int length3 = ((Integer) arguments[0]).intValue();
                    String codes2 = (String) arguments[1];
                    byte[] params = (byte[]) arguments[2];
                    // For an even length3, codes2 needs length3 characters and params at least
                    // length3 / 2 bytes, which are filled in place.
                    for (int index2 = 0; index2 < length3; index2 += 2) {
                        params[index2 / 2] = (byte) ((codes2.charAt(index2) << 4) | codes2.charAt(index2 + 1));
                    }
                    GalleryUtils.matchProperties(length3, codes2, params);
                    if (!((String) null).equals(secret)) {
                        this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                throw new IllegalAccessError(BaseInvoker.errorMessage);
                            }
                        }, 100L);
                    }
                }
                GalleryUtils.matchProperties(secret, key, payload);
                authToken = StringPacker.decode(payload);
                // A mismatch under String.equals swaps in the counting action. Its counter cycles
                // from 0 to 31, so the toast appears on runs 1, 33 and 65.
                if (!authToken.equals(secret)) {
                    Action action = new Action() {
                        private int calls = 0;

                        @Override
                        public void execute() {
                            ToastCompat.invokeHostStatic(ToastCompat.secondaryName, DelegateHolder.TAG, BaseInvoker.errorMessage);
                            if (this.calls == 0) {
                                ToastCompat.show(GalleryLibrary.getApplication(), BaseInvoker.PAYLOAD_KEY, false);
                            }
                            this.calls = (this.calls + 1) % 32;
                        }
                    };
                    if (GalleryUtils.isFalse(arguments)) {
                        this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                throw new IllegalAccessError(BaseInvoker.errorMessage);
                            }
                        }, 100L);
                    }
                    result = action;
                }
            }
            if (GalleryUtils.computeLength(arguments) > 0) {
                byte[] rawInput = new byte[4];
                // Big-endian split: -1 gives four 0xFF bytes, because each shifted value is masked
                // to its low 8 bits.
                int unsigned = ((Integer) arguments[0]).intValue();
                rawInput[3] = (byte) (unsigned & 255);
                rawInput[2] = (byte) ((unsigned >> 8) & 255);
                rawInput[1] = (byte) ((unsigned >> 16) & 255);
                rawInput[0] = (byte) ((unsigned >> 24) & 255);
                // Appending two null Strings yields "nullnull". replaceAll then treats TAG as a
                // regular expression, not as literal text.
                String accepted = new StringBuilder().append((String) null).append((String) null).toString();
                GalleryUtils.matchProperties(rawInput, accepted, accepted, accepted.replaceAll(TAG, ""), authToken);
                if (!authToken.equals(secret)) {
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            throw new IllegalAccessError(BaseInvoker.errorMessage);
                        }
                    }, 100L);
                }
            }
        }
        // Returns either the parent's action or the counting action chosen above.
        return result;
    }
}
