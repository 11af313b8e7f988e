package com.miroro.auth.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The com.miroro.auth accounts in Android's account manager, with the user data that the sign-in
 * screen writes.
 */
public class AccountStore {
    public static final String ACCOUNT_TYPE = "com.miroro.auth";
    public static final String TOKEN_TYPE = "general-purpose";
    private final AccountManager accountManager;

    public AccountStore(Context context) {
        accountManager = AccountManager.get(context);
    }

    /**
     * Exact, case-sensitive name match; null when no account of this type has it.
     */
    public Account findAccount(String userId) {
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(userId)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The account that signed in last.
     */
    public Account getPreviousAccount() {
        Account previous = null;
        // Starts below 0 so an account whose lastLoginTime is missing or unreadable, read as 0,
        // still wins over none; ties keep the first listed.
        long previousLogin = -1;
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            long login = AccountUtils.getLong(accountManager, account, "lastLoginTime");
            if (login > previousLogin) {
                previous = account;
                previousLogin = login;
            }
        }
        return previous;
    }

    /**
     * The last account, when it holds a token that has not expired.
     */
    public Account getSignedInAccount() {
        Account account = getPreviousAccount();
        // Only the last account is checked; a missing expiresAt reads as 0 and so counts as
        // expired.
        if (account == null || accountManager.peekAuthToken(account, TOKEN_TYPE) == null
                || AccountUtils.getLong(accountManager, account, "expiresAt") <= System.currentTimeMillis()) {
            return null;
        }
        return account;
    }
}
