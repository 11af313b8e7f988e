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

    void setLandscapeLocked(boolean locked);

    boolean isLandscapeLocked();

    void setClockCheckEnabled(boolean enabled);

    boolean isClockCheckEnabled();

    void setBiometricAllowed(boolean allowed);

    boolean isBiometricAllowed();

    String getEnvironment();

    String getErrorMessage();

    String takeBannerColor();

    boolean isSessionValid(User user);

    /**
     * ClockCheckScheduler passes site 0 when the user has no site number and signs the user out on
     * false.
     */
    boolean isSiteAllowed(String userId, int siteNumber);

    boolean invalidateSession(User user);
}
