package com.miroro.sso;

import com.miroro.sso.model.User;

/**
 * Signs users in against the auth server and holds the options a client app sets for the login
 * screen.
 */
public interface SsoUserStore {
    User authenticate(User user, String password);

    void setEnvironment(String env);

    void setPackageName(String appPackage);

    void setClockCheckEnabled(boolean status);

    boolean isClockCheckEnabled();

    void setLandscapeLocked(boolean locked);

    boolean isLandscapeLocked();

    void setBiometricAllowed(boolean allowed);

    boolean isBiometricAllowed();

    String getLoginUrl();

    String getPackageName();

    String getEnvironment();

    boolean isSessionValid(User user);

    boolean isSiteAllowed(String mobile, int siteNumber);

    boolean invalidateSession(User user);
}
