/*
 * Keeps one process-wide connection to a bound Android service and relays Messages to it through a
 * Messenger. Each request is first added to a pending list. If no connection exists, a bind is
 * started and onServiceConnected later sends everything pending; otherwise only the new message is
 * sent. A message leaves the list through completeMessage, and once the list is empty the service
 * is unbound. All state is static, so every caller shares one queue and connection, and configure
 * must run before the first bind.
 */
package com.miroro.mqclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClientMqService {

    private static final String TAG = "ClientMQService";

    public static String clientPackage;
    public static String serviceName;
    public static String servicePackage;

    /**
     * Written from the binder death thread and the main thread, so it is volatile.
     */
    private static volatile boolean connected;
    private static Messenger messenger;

    public static final ClientMqService INSTANCE = new ClientMqService();
    /**
     * Guarded by its own monitor for every add, remove and iteration, because several methods read
     * and change it.
     */
    private static final ArrayList<Message> pendingMessages = new ArrayList<>();

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Service connected " + INSTANCE.getServiceName());
            messenger = new Messenger(service);
            connected = true;
            try {
                // Links ServiceDeathRecipient so that a dying service process clears the connected
                // flag, making the next enqueue bind again.
                service.linkToDeath(ServiceDeathRecipient.INSTANCE, 0);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to register to receive death notifications for service binder");
            }

            Log.d(TAG, "Invoking SSO Client App");
            // Flushes the whole list, including requests queued while the bind was still in
            // progress.
            INSTANCE.sendPending(pendingMessages);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Connection Disconnected");
            connected = false;
            messenger = null;
        }
    };

    private ClientMqService() {
    }

    static void setConnected(boolean value) {
        connected = value;
    }

    public final String getServiceName() {
        return serviceName;
    }

    public final void configure(String serviceName, String clientPackage) {
        ClientMqService.serviceName = serviceName;
        ClientMqService.clientPackage = clientPackage;
        // The service class name is the client package followed by the service name.
        servicePackage = clientPackage + serviceName;
    }

    /**
     * Adds first, then sends; a connected client sends only this message, since the earlier ones
     * were sent already.
     */
    public final void enqueueMessage(Message msg, Context context) {
        synchronized (pendingMessages) {
            pendingMessages.add(msg);
        }
        connectOrFlush(msg, context);
    }

    public final void completeMessage(Message msg, Context context) {
        synchronized (pendingMessages) {
            pendingMessages.remove(msg);
            // Unbinds only when connected, so completing the last message before the bind finishes
            // leaves the binding in place.
            if (pendingMessages.size() == 0 && connected) {
                Log.d(TAG, "All request are processed, disconnecting from service");
                unbindFromService(context);
            }
        }
    }

    private void unbindFromService(Context context) {
        try {
            context.unbindService(connection);
            connected = false;
            messenger = null;
        } catch (Exception e) {
            Log.e(TAG, "Failed to disconnect from service");
        }
    }

    private void connectOrFlush(Message msg, Context context) {
        if (!connected) {
            bindToService(context);
        } else {
            sendPending(Collections.singletonList(msg));
        }
    }

    private void sendPending(List<Message> messages) {
        try {
            // Locks the list because onServiceConnected passes pendingMessages itself here, and
            // iterating it while another thread adds or removes would fail.
            synchronized (pendingMessages) {
                // With no messenger nothing is sent and nothing is dropped; the messages stay
                // pending.
                if (messenger != null) {
                    for (Message msg : messages) {
                        messenger.send(msg);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void bindToService(Context context) {
        Intent intent = new Intent();
        Log.d(TAG, "Binding to service " + serviceName);
        intent.setClassName(clientPackage, servicePackage);
        try {
            // BIND_AUTO_CREATE starts the service if it is not running; the outcome arrives later
            // through the connection callbacks, not from this call.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "Successfully bound to service " + serviceName);
        } catch (SecurityException e) {
            Log.e(TAG, "Caught SecurityException while calling service; app signed with proper keystore? " + e);
        }
    }

    // Rethrows checked exceptions such as RemoteException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
