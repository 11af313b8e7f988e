/*
 * Finds the SSO account in the system AccountManager and removes it directly. signOut and
 * removeAccount run the same lookup and removal, but only removeAccount reports the result.
 */
package com.miroro.sso2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

/**
 * Signs out of the system AccountManager by removing the SSO account.
 */
public final class AccountRemover {

    private final Context context;

    private final AccountManager getAccountManager() {
        return AccountManager.get(this.context);
    }

    private final Account findSsoAccount() {
        for (Account next : getAccountManager().getAccounts()) {
            // Matches by substring, not equality, and returns the first match in the order
            // getAccounts gives.
            if (next.type.contains("com.miroro.ssmp.sso2.authenticator")) {
                Log.d("SSO2.0_Client", "found account type: com.miroro.ssmp.sso2.authenticator");
                return next;
            }
        }
        return null;
    }

    public final void signOut() {
        removeAccount();
    }

    public final boolean removeAccount() {
        try {
            Account account = findSsoAccount();
            if (account != null) {
                // removeAccountExplicitly throws SecurityException when the caller does not own
                // the account's authenticator, which the catch below logs.
                return getAccountManager().removeAccountExplicitly(account);
            }
        } catch (SecurityException e) {
            Log.e("SSO2.0_Client", "Cannot remove user without singing with amp plugin " + e);
            e.printStackTrace();
        }
        // False means either no matching account or a SecurityException.
        return false;
    }

    public AccountRemover(Context context) {
        this.context = context;
    }
}
