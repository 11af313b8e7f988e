/*
 * Rebuilds a User from the account manager: the account name becomes the user id, the stored token
 * is copied unchanged, and the user data fields are read as text, with numbers parsed through
 * getLong. The account store also uses getLong to compare login times and expiry.
 */
package com.miroro.auth.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import com.miroro.sso.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a user back from an account's user data; the token stays as stored (encrypted).
 */
public final class AccountUtils {
    private AccountUtils() {
    }

    public static void populateFromAccount(AccountManager accountManager, Account account, User user) {
        user.setUserId(account.name);
        // The token is taken exactly as stored, so a caller that needs the plain token must
        // decrypt it.
        user.setToken(accountManager.peekAuthToken(account, AccountStore.TOKEN_TYPE));
        user.setDomain(accountManager.getUserData(account, "domain"));
        user.setSubDomain(accountManager.getUserData(account, "subDomain"));
        user.setCountryCode(accountManager.getUserData(account, "countryCode"));
        user.setRefreshToken(accountManager.getUserData(account, "refreshToken"));
        long siteNbr = getLong(accountManager, account, "siteNbr");
        // A missing, unparsable, zero or negative site number all end up as null rather than 0.
        user.setSiteNbr(siteNbr > 0 ? siteNbr : null);
        user.setValidity(getLong(accountManager, account, "validity"));
        // Unlike the site number, a missing validity or expiry becomes 0, not null, and an expiry
        // of 0 already lies in the past.
        user.setExpiresAt(getLong(accountManager, account, "expiresAt"));
        String additional = accountManager.getUserData(account, "additional");
        if (additional != null) {
            try {
                user.setAdditional(new JSONObject(additional));
            } catch (JSONException e) {
                Log.e("AccountUtils", "Unreadable additional data of " + account.name, e);
            }
        }
    }

    public static User fromAccount(AccountManager accountManager, Account account) {
        User user = new User();
        populateFromAccount(accountManager, account, user);
        return user;
    }

    /**
     * Gives 0 both for a missing key and for text such as "12a" that Long.parseLong rejects.
     */
    static long getLong(AccountManager accountManager, Account account, String key) {
        String value = accountManager.getUserData(account, key);
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
