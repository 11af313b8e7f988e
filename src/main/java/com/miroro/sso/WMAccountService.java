/*
 * Binds the authenticator: each bind creates a new AuthenticatorBinder for this service and
 * returns its IBinder.
 */
package com.miroro.sso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class WMAccountService extends Service
{
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("WMAccountService", "package name is " + getPackageName());

        AuthenticatorBinder authenticator = new AuthenticatorBinder(this);
        return authenticator.getIBinder();
    }
}
