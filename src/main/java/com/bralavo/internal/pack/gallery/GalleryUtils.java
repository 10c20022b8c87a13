package com.bralavo.internal.pack.gallery;

/**
 * Argument-shape tests for the invokers: each tells which reading of an argument list applies,
 * as the branches that call it read the arguments.
 */
public final class GalleryUtils {

    private GalleryUtils() {
    }

    /** True when there are values and none is null. */
    public static boolean isTrue(Object[] values) {
        // Null and empty arrays both give false, so matchProperties with no arguments is false
        // too.
        if (values == null || values.length == 0) {
            return false;
        }
        for (Object value : values) {
            if (value == null) {
                return false;
            }
        }
        return true;
    }

    /** True for a dump request: byte[] data, Integer offset, Integer length. */
    public static boolean isFalse(Object... values) {
        // Only exactly three values of these types match; int arguments are boxed to Integer, so
        // (data, 0, 5) matches but (data, 0L, 5) does not.
        return values != null && values.length == 3 && values[0] instanceof byte[]
                && values[1] instanceof Integer && values[2] instanceof Integer;
    }

    /** With expected true: whether there are arguments; with false: whether there are none. */
    public static boolean checkEither(boolean expected, Object... values) {
        // Calling with no varargs passes an empty array, so checkEither(false) is true and
        // checkEither(true) is false.
        boolean any = values != null && values.length > 0;
        return expected == any;
    }

    /** Negative for a single String of hex codes; otherwise the number of arguments. */
    public static int computeOffset(Object... values) {
        // Example: ("ff") gives -1, ("ff", 2) gives 2 and () gives 0.
        if (values != null && values.length == 1 && values[0] instanceof String) {
            return -1;
        }
        return values == null ? 0 : values.length;
    }

    /** The Integer a packed-value request starts with; 0 for any other argument list. */
    public static int computeLength(Object... values) {
        // (7, "x") gives 7 and ("x", 7) gives 0; a leading Integer 0 reads the same as no Integer
        // at all.
        if (values != null && values.length > 0 && values[0] instanceof Integer) {
            return ((Integer) values[0]).intValue();
        }
        return 0;
    }

    /** True when every value is present. */
    public static boolean matchProperties(Object... values) {
        return isTrue(values);
    }
}
