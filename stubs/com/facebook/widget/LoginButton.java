/*
 * Stand-in for the Facebook SDK login button (sign-in service, not rebuilt). A tap logs an open
 * session out; with no session it reports that sign-in is not available here. Session changes
 * reach the status callback.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;

public class LoginButton extends Button implements View.OnClickListener {

    public interface OnErrorListener {
        void onError(FacebookException error);
    }

    private OnErrorListener onErrorListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
        setOnClickListener(this);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        Session.addStatusCallback(callback);
    }

    @Override
    public void onClick(View v) {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        } else if (onErrorListener != null) {
            onErrorListener.onError(new FacebookException("Facebook sign-in is not available"));
        }
    }
}
