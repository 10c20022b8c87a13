/*
 * Stand-in for the Facebook SDK session states (sign-in service, not rebuilt).
 */
package com.facebook;

/**
 * The SDK's enum also has opening, token-loaded, token-updated and login-failed states, and its
 * isOpened is also true for OPENED_TOKEN_UPDATED.
 */
public enum SessionState {
    CREATED,
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
