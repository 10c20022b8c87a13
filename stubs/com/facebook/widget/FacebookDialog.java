/*
 * Stand-in for the Facebook SDK share dialog (sharing service, not rebuilt). The dialog needs the
 * Facebook app, which no machine here has: canPresentShareDialog is false unless a caller (a test)
 * says the app is there. A presented dialog completes only through the activity result its caller
 * is given.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FacebookDialog {

    public static final String EXTRA_DID_COMPLETE = "com.facebook.platform.extra.DID_COMPLETE";
    public static final String EXTRA_COMPLETION_GESTURE = "com.facebook.platform.extra.COMPLETION_GESTURE";
    public static final int REQUEST_CODE = 0xface;

    private static boolean nativeAppInstalled = false;

    public enum ShareDialogFeature {
        VIDEO
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class PendingCall {
        private final int requestCode;
        private final List<File> videoFiles;

        PendingCall(int requestCode, List<File> videoFiles) {
            this.requestCode = requestCode;
            this.videoFiles = videoFiles;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public static class VideoShareDialogBuilder {
        private final List<File> videoFiles = new ArrayList<File>();

        public VideoShareDialogBuilder(Activity activity) {
        }

        public VideoShareDialogBuilder addVideoFile(File file) {
            videoFiles.add(file);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(videoFiles);
        }
    }

    private final List<File> videoFiles;

    private FacebookDialog(List<File> videoFiles) {
        this.videoFiles = videoFiles;
    }

    /**
     * This stub starts no activity and only returns the call, where the SDK starts the Facebook
     * app's share dialog.
     */
    public PendingCall present() {
        return new PendingCall(REQUEST_CODE, videoFiles);
    }

    public static void setNativeAppInstalled(boolean installed) {
        nativeAppInstalled = installed;
    }

    /**
     * Context and features are ignored here; the SDK checks the installed Facebook app against
     * them.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return nativeAppInstalled;
    }

    public static boolean getNativeDialogDidComplete(Bundle result) {
        return result.getBoolean(EXTRA_DID_COMPLETE, false);
    }

    public static String getNativeDialogCompletionGesture(Bundle result) {
        return result.getString(EXTRA_COMPLETION_GESTURE);
    }
}
