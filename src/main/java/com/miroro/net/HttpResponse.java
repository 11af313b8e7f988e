/*
 * Holds an HTTP response body and its headers, where each header name maps to its list of values;
 * both fields are set through setters.
 */
package com.miroro.net;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.Map;

public final class HttpResponse {
    private String body;
    private Map<String, ? extends List<String>> headers;

    public final void setBody(String body) {
        this.body = body;
    }

    public final void setHeaders(@NotNull Map<String, ? extends List<String>> headers) {
        this.headers = headers;
    }
}
