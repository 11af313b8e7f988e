/*
 * Receives the reply Message for one request, called on the main thread.
 */
package com.miroro.mqclient;

import android.os.Message;

public interface ResponseCallback {
    public void onResponse(Message message);
}
