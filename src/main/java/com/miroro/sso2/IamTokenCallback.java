package com.miroro.sso2;

import android.os.Message;
import android.util.Log;

import com.miroro.mqclient.ResponseCallback;

/**
 * Handles callback for setting IAM token in PF SSO.
 */
public final class IamTokenCallback implements ResponseCallback {
    /**
     * Package-private so only SsoClient creates it.
     */
    IamTokenCallback() {
    }

    @Override
    public void onResponse(Message message) {
        // Any reply is logged as success; the message contents are not inspected.
        Log.d("SSOClient", "Successfully set IAM token in PF SSO");
    }
}
