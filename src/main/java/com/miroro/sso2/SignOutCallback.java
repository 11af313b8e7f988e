package com.miroro.sso2;

import android.os.Message;
import android.util.Log;

import com.miroro.mqclient.ResponseCallback;

/**
 * Handles the response to a silent sign-out request sent to the SSO service.
 */
public final class SignOutCallback implements ResponseCallback {
    /**
     * Package-private so only SsoClient creates it.
     */
    SignOutCallback() {
    }

    @Override
    public void onResponse(Message message) {
        // Any reply is logged as signed out; the message is not read.
        Log.d("SSOClient", "User was silently signed out from PF SSO");
    }
}
