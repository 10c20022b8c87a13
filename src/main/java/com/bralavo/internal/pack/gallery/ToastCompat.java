/*
 * Two independent static helpers: one calls a named static logging method found by reflection, and
 * the other posts a toast to the main looper.
 */
package com.bralavo.internal.pack.gallery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * Reports through a static (tag, message) method of the host's log, and shows toasts on the main
 * thread.
 */
public final class ToastCompat {

    /** The host's logging class and its error-level method. */
    public static final String hostName = "android.util.Log";
    public static final String secondaryName = "e";

    private ToastCompat() {
    }

    public static void invokeHostStatic(String methodName, String tag, String message) {
        try {
            // Looked up again on every call; methodName must name a method that takes two Strings,
            // as secondaryName does.
            Method method = Class.forName(hostName).getMethod(methodName, String.class, String.class);
            method.invoke(null, tag, message);
        } catch (Exception e) {
            // Any failure, from a missing class or method to an exception thrown inside the call,
            // falls back to Log.e with the same tag and message.
            Log.e(tag, message);
        }
    }

    public static void show(final Context context, final String text, final boolean longDuration) {
        // Can be called from any thread: the toast is posted to the main looper and appears after
        // this returns, and the context is held until then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
