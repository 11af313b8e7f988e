/*
 * Copies a user into a Bundle under fixed keys, which readers such as the test's
 * getString("userid") depend on.
 */
package com.miroro.sso.model;

import android.os.Bundle;

/**
 * The user as the bundle that client apps and the account activity read.
 */
public final class UserBundleMapper {
    private UserBundleMapper() {
    }

    public static Bundle toBundle(User user) {
        Bundle bundle = new Bundle();
        bundle.putString("userid", user.getUserId());
        bundle.putString("token", user.getToken());
        bundle.putString("authenticationResultMsg", user.getAuthenticationResultMsg());
        bundle.putString("countryCode", user.getCountryCode());
        bundle.putString("domain", user.getDomain());
        bundle.putString("subDomain", user.getSubDomain());
        bundle.putString("refreshToken", user.getRefreshToken());
        // Number fields are put only when set, so for an unset field a reader's getLong finds no
        // key and returns its default of 0.
        if (user.getSiteNbr() != null) {
            bundle.putLong("siteNbr", user.getSiteNbr());
        }
        if (user.getValidity() != null) {
            bundle.putLong("validity", user.getValidity());
        }
        if (user.getExpiresAt() != null) {
            bundle.putLong("expiresAt", user.getExpiresAt());
        }
        if (user.getAdditional() != null) {
            // The additional JSON travels as text, so a reader must parse it back.
            bundle.putString("additional", user.getAdditional().toString());
        }
        return bundle;
    }
}
