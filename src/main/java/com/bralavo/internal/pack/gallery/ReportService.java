/*
 * Builds a one-line summary of pid and uid, then adds the config name and version, the package and
 * the extra text when each is non-null, and returns it; the summary is logged only when debugging
 * is on.
 */
package com.bralavo.internal.pack.gallery;

import android.content.Context;
import android.os.Process;
import android.util.Log;

/**
 * Describes the running process and the configuration an invoker runs with, and logs it when the
 * library's debugging is on.
 */
public final class ReportService {

    private ReportService() {
    }

    public static String getProcessInfo(ConfigSource config, Context context, String tag, String extra) {
        StringBuilder info = new StringBuilder();
        // Example: "pid 1234, uid 10050, config gallery v1" when context and extra are null.
        info.append("pid ").append(Process.myPid()).append(", uid ").append(Process.myUid());
        if (config != null) {
            info.append(", config ").append(config.getName()).append(" v").append(config.getVersion());
        }
        if (context != null) {
            info.append(", package ").append(context.getPackageName());
        }
        if (extra != null) {
            info.append(", ").append(extra);
        }
        String result = info.toString();
        // Read on every call, so switching debugging on or off takes effect at once. The tag is
        // used only for this log.
        if (DelegateHolder.debugEnabled) {
            Log.d(tag, result);
        }
        return result;
    }
}
