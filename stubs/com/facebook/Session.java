/*
 * Stand-in for the Facebook SDK session (sign-in service, not rebuilt). Nothing here signs in: a
 * session is opened only by a caller's own open() (a test's), there is no token cache, and status
 * changes are reported to the callbacks that login buttons register.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private static final List<StatusCallback> statusCallbacks = new ArrayList<StatusCallback>();

    private SessionState state = SessionState.CREATED;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * No token is ever cached on this machine, so there is nothing to restore.
     */
    public static Session openActiveSessionFromCache(Context context) {
        return null;
    }

    public static void addStatusCallback(StatusCallback callback) {
        statusCallbacks.add(callback);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public void open() {
        changeState(SessionState.OPENED);
    }

    public void closeAndClearTokenInformation() {
        changeState(SessionState.CLOSED);
    }

    private void changeState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(statusCallbacks)) {
            callback.call(this, newState, null);
        }
    }

    /**
     * This is always false in this stub, so no login result is taken; the SDK's Session returns
     * true for the result of its own pending login request.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
