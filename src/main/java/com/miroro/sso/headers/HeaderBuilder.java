/*
 * Builds string maps for request headers and log extras from a User and from the static
 * environment and package held by AuthManager. Login requests carry basic credentials, later
 * requests carry the user's bearer token, and most null values are left out through putIfSet.
 */
package com.miroro.sso.headers;

import android.content.Context;
import android.util.Base64;

import com.miroro.sso.AuthManager;
import com.miroro.sso.model.User;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Request headers for the auth server and the extras of log entries.
 */
public final class HeaderBuilder {
    /**
     * The single shared instance; the private constructor stops other instances being made.
     */
    public static final HeaderBuilder INSTANCE = new HeaderBuilder();

    private HeaderBuilder() {
    }

    /**
     * Login headers: the credentials as basic authorization, the environment, the calling app and
     * where the user works.
     */
    public Map<String, String> buildHeaders(Context context, String password, User user) {
        HashMap<String, String> headers = new HashMap<>();
        // For user "jdoe" and password "pw", the text "jdoe:pw" is UTF-8 encoded and Base64
        // encoded, and NO_WRAP keeps the value on one line as a header needs.
        String credentials = user.getUserId() + ":" + password;
        headers.put("Authorization", "Basic "
                + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // These two values come straight from AuthManager's static fields and are put even when
        // null.
        headers.put("WMT-SVC-Env", AuthManager.environment);
        headers.put("WMT-SVC-App", AuthManager.appPackage);
        putIfSet(headers, "WMT-SVC-Domain", user.getDomain());
        putIfSet(headers, "WMT-SVC-SubDomain", user.getSubDomain());
        putIfSet(headers, "WMT-SVC-Country", user.getCountryCode());
        // The site number is written in decimal, so 42 becomes "42".
        if (user.getSiteNbr() != null) {
            headers.put("WMT-SVC-Site", user.getSiteNbr().toString());
        }
        return headers;
    }

    /**
     * The user's token as bearer authorization; empty for no user.
     */
    public HashMap<String, String> buildTokenHeaders(User user) {
        HashMap<String, String> headers = new HashMap<>();
        if (user != null) {
            // With a null token this produces the text "Bearer null", so buildUserHeaders checks
            // the token before calling here.
            headers.put("Authorization", "Bearer " + user.getToken());
            headers.put("WMT-SVC-Env", AuthManager.environment);
            putIfSet(headers, "WMT-SVC-UserId", user.getUserId());
            if (user.getSiteNbr() != null) {
                headers.put("WMT-SVC-Site", user.getSiteNbr().toString());
            }
        }
        return headers;
    }

    /**
     * The token headers, or none when the user has no token.
     */
    public Map<String, String> buildUserHeaders(User user) {
        // A null user, a null token and an empty token all give an empty map.
        if (user == null || user.getToken() == null || user.getToken().isEmpty()) {
            return new HashMap<>();
        }
        return buildTokenHeaders(user);
    }

    public HashMap<String, String> buildLogData(User user, long code, String statusCode, String message) {
        HashMap<String, String> data = new HashMap<>();
        if (user != null) {
            putIfSet(data, "user-id", user.getUserId());
            if (user.getSiteNbr() != null) {
                data.put("site-id", user.getSiteNbr().toString());
            }
        }
        // The numeric code is always present, as decimal text.
        data.put("code", String.valueOf(code));
        putIfSet(data, "status-code", statusCode);
        putIfSet(data, "message", message);
        return data;
    }

    public Map<String, String> buildErrorData(String code, String desc, String id) {
        HashMap<String, String> data = new HashMap<>();
        // All three keys are put even when their values are null.
        data.put("errorCode", code);
        data.put("errorDesc", desc);
        data.put("id", id);
        return data;
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
