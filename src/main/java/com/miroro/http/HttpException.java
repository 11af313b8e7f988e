/*
 * Checked exception raised by HttpClient for setup, write, handshake, unknown-host and read
 * failures; only code in this package can construct it.
 */
package com.miroro.http;

public class HttpException extends Exception {
    HttpException() {
    }

    HttpException(String message, Throwable cause) {
        super(message, cause);
    }

    HttpException(Throwable cause) {
        super(cause);
    }
}
