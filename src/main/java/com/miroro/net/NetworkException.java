/*
 * Checked exception for network failures; RemoteLogger catches it around LogSender.post and turns
 * it into a null response.
 */
package com.miroro.net;

import org.jetbrains.annotations.NotNull;

public final class NetworkException extends Exception {

    public NetworkException() {
        super();
    }

    public NetworkException(@NotNull String detailMessage, @NotNull Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NetworkException(@NotNull Throwable throwable) {
        super(throwable);
    }

}
