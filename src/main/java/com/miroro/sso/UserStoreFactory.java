/*
 * Each call builds a new AuthManager on the given context and hands it out as an SsoUserStore.
 */
package com.miroro.sso;

import android.content.Context;

public final class UserStoreFactory {
    private UserStoreFactory() {
    }

    public static SsoUserStore create(Context context) {
        return new AuthManager(context);
    }
}
