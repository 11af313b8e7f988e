/*
 * Maps each broadcast to its intent action string, and getValue supplies that string to senders
 * and to IntentFilters such as the test's receiver.
 */
package com.miroro.sso.model;

/**
 * Broadcast actions about the signed-in user.
 */
public enum SsoBroadcast {
    UserChanged("com.miroro.sso.USER_CHANGED"),
    UserSignedIn("com.miroro.sso.USER_SIGNED_IN");

    private final String value;

    SsoBroadcast(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
