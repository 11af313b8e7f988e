package com.miroro.sso;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.miroro.sso.model.User;
import com.miroro.sso.model.UserBundleMapper;

/**
 * Bound by client apps that ask for the signed-in user: a request's options go to the user store
 * and the login screen opens with the request's replyTo, which later receives the user.
 */
public class WMAccountManagerService extends Service {
    public static final String REPLY_TO = "com.miroro.sso.REPLY_TO";

    /**
     * Runs on the main looper, so requests are handled one at a time on the main thread.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle options = msg.getData();
            SsoUserStore store = UserStoreFactory.create(WMAccountManagerService.this);
            // Absent keys give a null environment and false for every boolean option.
            store.setEnvironment(options.getString("environment"));
            store.setPackageName(options.getString("packageName", AuthManager.appPackage));
            // Client apps send the landscape lock as clockCheckEnabled and the clock check as
            // landscapeLocked.
            store.setLandscapeLocked(options.getBoolean("clockCheckEnabled"));
            store.setClockCheckEnabled(options.getBoolean("landscapeLocked"));
            store.setBiometricAllowed(options.getBoolean("biometricAllowed"));
            // Static, so it carries over to later requests; an absent color sets it to null.
            AuthManager.bannerColor = options.getString("bannerColor");

            Intent login = new Intent(WMAccountManagerService.this, WMLoginActivity.class);
            // Needed because the activity is started from a service, not an activity.
            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The Messenger travels as a parcelable extra; a request without replyTo gets no
            // answer from replyUser.
            login.putExtra(REPLY_TO, msg.replyTo);
            startActivity(login);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Sends the user to the client that asked; nothing when there is no one to reply to.
     */
    public static void replyUser(Messenger replyTo, User user) {
        if (replyTo == null) {
            return;
        }
        Message reply = Message.obtain();
        reply.setData(UserBundleMapper.toBundle(user));
        try {
            replyTo.send(reply);
        } catch (RemoteException e) {
            Log.e("WMAccountManagerService", "Client is gone; user not replied", e);
        }
    }
}
