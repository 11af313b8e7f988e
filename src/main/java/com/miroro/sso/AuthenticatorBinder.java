/*
 * Answers the account manager's authenticator calls for this app. Adding an account and requesting
 * a token both return a bundle whose KEY_INTENT launches WMAccountAuthenticatorActivity carrying
 * the caller's response object, so the account manager opens that screen. The remaining operations
 * are answered with null, false or an exception.
 */
package com.miroro.sso;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Android's account manager asks this for com.miroro.auth accounts and tokens; both open the
 * sign-in screen.
 */
public class AuthenticatorBinder extends AbstractAccountAuthenticator {
    private final Context context;

    public AuthenticatorBinder(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The response travels inside the intent so that the activity can deliver its result to the
     * waiting AccountManager call.
     */
    private Bundle signInIntent(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, WMAccountAuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        return signInIntent(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        // The account, the token type and any cached token are ignored, so every token request
        // goes through the sign-in screen again.
        return signInIntent(response);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing properties is refused by throwing.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        // No credentials check is offered, and callers get a null bundle.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        Bundle result = new Bundle();
        // Reports false for any requested feature list, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
