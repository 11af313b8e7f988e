/*
 * Gives callers a request/response API over ClientMqService. Each sendRequest wraps the bundle in
 * a Message whose replyTo points at a main-thread Handler. When the reply arrives, the callback
 * runs and the original message is marked complete, which can trigger unbinding.
 */
package com.miroro.mqclient;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.jetbrains.annotations.NotNull;

public final class MessageClient {
    private final Context context;

    public MessageClient(@NotNull Context context,
                         @NotNull String clientPackage,
                         @NotNull String serviceName) {

        this.context = context;
        // Writes the shared static configuration, so the most recently built client decides which
        // service every client talks to.
        ClientMqService.INSTANCE.configure(serviceName, clientPackage);
    }

    public final void sendRequest(int messageType, @NotNull Bundle data, @NotNull ResponseCallback responseCallback) {
        final Message message = Message.obtain();

        final Handler replyHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NotNull Message msg) {
                super.handleMessage(msg);
                responseCallback.onResponse(msg);
                // Completes the captured request message rather than the reply msg, because the
                // pending list holds the request.
                ClientMqService.INSTANCE.completeMessage(message, context);
            }
        };
        final Messenger replyTo = new Messenger(replyHandler);
        message.replyTo = replyTo;
        message.what = messageType;
        message.setData(data);

        ClientMqService.INSTANCE.enqueueMessage(message, context);
    }


}
