/*
 * Mutable holder for one auth call's user, HTTP status and body; the status stays -1 and the user
 * stays null until the caller sets them.
 */
package com.miroro.sso.auth;

import com.miroro.sso.model.User;

/**
 * The body starts empty, which callers read as "no answer".
 */
public class AuthResultImpl implements AuthResult {
    private User user;
    /**
     * No HTTP status is negative, so -1 marks a result whose status was never set.
     */
    private int statusCode = -1;
    private String body = "";

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
