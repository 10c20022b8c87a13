/*
 * Stand-in for the Facebook SDK lifecycle helper (sharing service, not rebuilt): it remembers the
 * share dialog call it is given and hands the activity result of that call to the callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        if (callback != null) {
            Session.addStatusCallback(callback);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
    }

    /**
     * Unlike the SDK's helper, this stub never passes the result to the active Session and never
     * calls onError.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        FacebookDialog.PendingCall call = pendingCall;
        if (call == null || requestCode != call.getRequestCode()) {
            return;
        }
        pendingCall = null;
        if (callback != null) {
            Bundle results = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
            callback.onComplete(call, results);
        }
    }
}
