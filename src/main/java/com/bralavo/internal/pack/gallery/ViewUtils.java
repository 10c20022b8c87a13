/*
 * Small static view helpers: swapping one child for another and finding a view's horizontal
 * centre.
 */
package com.bralavo.internal.pack.gallery;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Puts view in parent in place of previous; nothing changes when they are the same view.
     */
    public static void swapView(ViewGroup parent, View previous, View view) {
        if (previous == view) {
            return;
        }
        if (previous != null) {
            parent.removeView(previous);
        }
        if (view != null) {
            // addView throws when the view still has a parent, so it is detached from its old
            // parent first.
            ViewParent old = view.getParent();
            if (old instanceof ViewGroup) {
                ((ViewGroup) old).removeView(view);
            }
            // The view is appended last, not placed at the index previous had.
            parent.addView(view);
        }
    }

    /** The x of a view's centre in its parent. */
    public static int getCenterX(View view) {
        // Integer division: left 10 and width 101 give 60.
        return view.getLeft() + view.getWidth() / 2;
    }
}
