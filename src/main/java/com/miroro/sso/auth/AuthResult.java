package com.miroro.sso.auth;

import com.miroro.sso.model.User;

/**
 * Outcome of one call to an authentication endpoint.
 */
public interface AuthResult {
    User getUser();

    void setUser(User user);

    /**
     * In AuthResultImpl, -1 means no status was set.
     */
    int getStatusCode();

    String getBody();
}
