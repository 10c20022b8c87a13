/*
 * Two static, stateless conversions: decode writes each long as fixed-width hex after an
 * underscore, and encode fills longs from the string's characters.
 */
package com.bralavo.internal.pack.gallery;

/**
 * The library keeps its strings packed in long arrays. decode gives an opaque token that stands
 * for the packed value (equal arrays give equal tokens, different arrays different ones) without
 * unpacking it; encode packs a string so that decode of the result stands for that string. Tokens
 * are plain identifiers: "_" and hex digits, safe as file names, patterns and format strings.
 */
public final class StringPacker {

    private StringPacker() {
    }

    public static String decode(long[] packed) {
        StringBuilder token = new StringBuilder(1 + packed.length * 16);
        token.append('_');
        for (long value : packed) {
            String hex = Long.toHexString(value);
            // Zero-padding to 16 digits gives every long the same width, which keeps different
            // arrays from giving the same token. Example: {255} gives "_00000000000000ff";
            // negative values already print 16 digits.
            for (int pad = hex.length(); pad < 16; pad++) {
                token.append('0');
            }
            token.append(hex);
        }
        return token.toString();
    }

    /**
     * The length, then the UTF-16 units four to a long.
     */
    public static long[] encode(String value) {
        int length = value.length();
        // Example: "ab" gives length 2 and 0x00620061 in one long, so {2, 0x620061}; "" gives {0}.
        long[] packed = new long[1 + (length + 3) / 4];
        packed[0] = length;
        for (int i = 0; i < length; i++) {
            packed[1 + i / 4] |= ((long) value.charAt(i)) << (16 * (i % 4));
        }
        return packed;
    }
}
