/*
 * Sends requests to a separate SSO package through a MessageClient, but only while that package is
 * installed. signOut sends request code 2 with an empty Bundle, and setIamToken sends request code
 * 5 carrying the token and its expiry. The callbacks only log; nothing is returned to the caller.
 */
package com.miroro.sso2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.miroro.mqclient.MessageClient;

/**
 * Talks to the PF SSO service through a MessageClient to set the IAM token or sign out.
 */
public final class SsoClient {

    private final Context context;
    private final MessageClient ssoService;

    private boolean isSsoInstalled() {
        boolean installed = true;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which turns
            // the result false.
            this.context.getPackageManager().getPackageInfo("com.miroro.amp.ssoclient", 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public final void signOut() {
        if (isSsoInstalled()) {
            this.ssoService.sendRequest(2, new Bundle(), new SignOutCallback());
        }
    }

    public final void setIamToken(String token, long expiresAt) {
        if (isSsoInstalled()) {
            Bundle bundle = new Bundle();
            bundle.putString("iam-token", token);
            bundle.putLong("iam-token-exp-at", expiresAt);
            this.ssoService.sendRequest(5, bundle, new IamTokenCallback());
        }
    }

    public SsoClient(Context context) {
        this.context = context;
        // One MessageClient is created per SsoClient, pointing at the package and service name
        // used for every later request.
        this.ssoService = new MessageClient(this.context, "com.miroro.amp.ssoclient", ".SSOService");
    }
}
