/*
 * Marks the shared connection as lost when the bound service's process dies, so the next enqueued
 * message triggers a fresh bind; the single shared instance is linked in onServiceConnected.
 */
package com.miroro.mqclient;

import android.os.IBinder;
import android.util.Log;

final class ServiceDeathRecipient implements IBinder.DeathRecipient {
    private static final String TAG = "ClientMQService";

    public static final ServiceDeathRecipient INSTANCE = new ServiceDeathRecipient();

    @Override
    public final void binderDied() {
        Log.d(TAG, "Service died " + ClientMqService.INSTANCE.getServiceName());
        ClientMqService.setConnected(false);
    }
}
