/*
 * Checks a pair of encoded strings that SessionInvoker.invoke leaves behind, and picks the action
 * to return. super.invoke runs first and fills encodedKey and encodedPayload; both are then
 * decoded and compared with String.equals. On a mismatch the result is an action that calls
 * ToastCompat on every run and shows a toast on every 25th, and an IllegalAccessError is posted to
 * the handler. When GalleryUtils.isFalse(arguments) holds, the arguments are formatted as a byte
 * dump instead.
 */
package com.bralavo.internal.pack.gallery;

public class BlockSession extends SessionInvoker {
    public BlockSession(ConfigSource config) {
        super(config);
    }

    @Override
    public Action invoke(Object... arguments) throws IllegalAccessException {
        // Has to run before the fields below are read, because the parent invoke is what writes
        // encodedKey and encodedPayload.
        Action result = super.invoke(arguments);
        if (GalleryUtils.isFalse(arguments)) {
            StringBuilder builder = new StringBuilder();
            // Expects a byte array in arguments[0] and Integer offset and count in arguments[1]
            // and arguments[2]; other types make these casts throw ClassCastException.
            byte[] data = (byte[]) arguments[0];
            int offset = ((Integer) arguments[1]).intValue();
            int length = ((Integer) arguments[2]).intValue();
            int bufferOffset = 0;
            byte[] buffer = new byte[16];
            builder.append("\n0x").append(offset);
            // Writes 16 bytes per row. When the row buffer is full, it appends the printable
            // column and starts a new row headed by the current index. Otherwise it posts a
            // Runnable that throws IllegalAccessError on the handler's thread 100 ms later.
            for (int i = offset; i < offset + length; i++) {
                if (bufferOffset == 16) {
                    builder.append(" ");
                    for (int bufferOffset2 = 0; bufferOffset2 < 16; bufferOffset2++) {
                        // Bytes at or below 32 and at or above 126 print as a dot, so space, tilde
                        // and every negative (high) byte show as dots.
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
                // Appends the high and low nibbles as decimal numbers: byte 0x3A gives " 3" then
                // "10", so " 310". The & 15 mask keeps sign-extended negatives in 0 to 15, so -1
                // gives " 1515".
                builder.append(" ").append((b >>> 4) & 15).append(b & 15);
                buffer[bufferOffset] = b;
                bufferOffset++;
            }
            if (bufferOffset != 16) {
                // Pads a short last row so its printable column lines up: 10 bytes leave 6 slots
                // of 3 characters, which is 18 spaces plus one separator.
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
            String expectedSignature;
            String payloadSignature;
            if (GalleryUtils.computeOffset(arguments) < 0) {
                String codes = (String) arguments[0];
                int length2 = codes.length();
                byte[] buffer2 = new byte[length2 / 2];
                for (int index = 0; index < length2; index += 2) {
                    // Packs two characters by their code values, not by hex digit values: "12"
                    // gives ('1'=49 << 4) | 50 = 0x332, cut to byte 0x32. An odd-length string
                    // makes charAt throw on the last pair.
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
                expectedSignature = null;
                payloadSignature = null;
            } else {
                long[] key = this.encodedKey;
                long[] payload = this.encodedPayload;
                // Both arrays start null and hold only what the parent invoke stored; the expected
                // value comes from the key array.
                expectedSignature = StringPacker.decode(key);
                if (GalleryUtils.isFalse(expectedSignature, key, payload)) {
                    int length3 = ((Integer) arguments[0]).intValue();
                    String codes2 = (String) arguments[1];
                    byte[] params = (byte[]) arguments[2];
                    for (int index2 = 0; index2 < length3; index2 += 2) {
                        // Fills the caller's array in place. For an even length3, codes2 needs
                        // length3 characters and params at least length3 / 2 bytes.
                        params[index2 / 2] = (byte) ((codes2.charAt(index2) << 4) | codes2.charAt(index2 + 1));
                    }
                    GalleryUtils.matchProperties(length3, codes2, params);
                    if (!((String) null).equals(expectedSignature)) {
                        this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                throw new IllegalAccessError(BaseInvoker.errorMessage);
                            }
                        }, 100L);
                    }
                    // Replaces the parent's result with a counting action. Its counter cycles from
                    // 0 to 24, so the toast shows on the 1st, 26th and 51st runs, while
                    // ToastCompat.invokeHostStatic runs every time.
                    result = new Action() {
                        private int calls = 0;

                        @Override
                        public void execute() {
                            ToastCompat.invokeHostStatic(ToastCompat.secondaryName, DelegateHolder.TAG, BaseInvoker.errorMessage);
                            if (this.calls == 0) {
                                ToastCompat.show(GalleryLibrary.getApplication(), BaseInvoker.PAYLOAD_KEY, false);
                            }
                            this.calls = (this.calls + 1) % 25;
                        }
                    };
                }
                GalleryUtils.matchProperties(expectedSignature, key, payload);
                payloadSignature = StringPacker.decode(payload);
                // A payload that differs from the key swaps in the same kind of counting action;
                // equal strings leave the parent's result in place.
                if (!payloadSignature.equals(expectedSignature)) {
                    Action action = new Action() {
                        private int calls = 0;

                        @Override
                        public void execute() {
                            ToastCompat.invokeHostStatic(ToastCompat.secondaryName, DelegateHolder.TAG, BaseInvoker.errorMessage);
                            if (this.calls == 0) {
                                ToastCompat.show(GalleryLibrary.getApplication(), BaseInvoker.PAYLOAD_KEY, false);
                            }
                            this.calls = (this.calls + 1) % 25;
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
                // Splits the Integer in arguments[0] into four big-endian bytes: 0x01020304 gives
                // {1, 2, 3, 4}.
                int unsigned = ((Integer) arguments[0]).intValue();
                rawInput[3] = (byte) (unsigned & 255);
                rawInput[2] = (byte) ((unsigned >> 8) & 255);
                rawInput[1] = (byte) ((unsigned >> 16) & 255);
                rawInput[0] = (byte) ((unsigned >> 24) & 255);
                // StringBuilder.append((String) null) appends the text "null", so joined is
                // "nullnull".
                String joined = new StringBuilder().append((String) null).append((String) null).toString();
                GalleryUtils.matchProperties(rawInput, joined, joined, joined.replaceAll(TAG, ""), payloadSignature);
                if (!payloadSignature.equals(expectedSignature)) {
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            throw new IllegalAccessError(BaseInvoker.errorMessage);
                        }
                    }, 100L);
                }
            }
        }
        // Returns the parent's action unless one of the branches above replaced it.
        return result;
    }
}
