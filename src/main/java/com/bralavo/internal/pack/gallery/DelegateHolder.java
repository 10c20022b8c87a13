/*
 * Picks a delegate object and the debug flag once, at class initialisation; ResourceIdCache copies
 * debugEnabled into its own DEBUG constant.
 */
package com.bralavo.internal.pack.gallery;

public final class DelegateHolder {
    public static final String TAG = StringPacker.decode(new long[]{9056879410312644982L, 5665656734797048339L});
    public static boolean debugEnabled;
    private static Delegate delegate;

    abstract static class Delegate {
    }

    static class ActiveDelegate extends Delegate {
    }

    static class DebugDelegate extends Delegate {
    }

    static class InactiveDelegate extends Delegate {
    }

    static {
        // The selector is the constant 1, so only the first case runs: debugEnabled stays false
        // and the delegate is an ActiveDelegate.
        switch (1) {
            case 1:
                debugEnabled = false;
                delegate = new ActiveDelegate();
                break;
            case 2:
                debugEnabled = false;
                delegate = new InactiveDelegate();
                break;
            default:
                debugEnabled = true;
                delegate = new DebugDelegate();
                break;
        }
    }
}
