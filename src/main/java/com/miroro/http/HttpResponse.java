/*
 * Mutable holder for one result that HttpClient fills through the setters before returning it.
 * Until each setter is called, the status code stays 0 and the headers and body stay null.
 */
package com.miroro.http;

import java.util.List;
import java.util.Map;

public class HttpResponse {

    private int statusCode;
    /**
     * Header names mapped to all their values, as the connection reports them.
     */
    private Map<String, List<String>> headers;
    private String body;


    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
