/*
 * Drives the account authenticator and the sign-in screen end to end under Robolectric. Before
 * each test it asks the authenticator bound from WMAccountService to add an account and keeps the
 * sign-in intent it returns. Each test launches the screen with that intent, signs in through
 * ClientApp, and checks the resulting accounts, user data, dialogs and broadcasts, using the
 * application and server inherited from HostTest.
 */
package com.miroro.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.miroro.sso.app.R;
import com.miroro.sso.model.SsoBroadcast;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ClientApp;

public class AccountTest extends HostTest {
    /**
     * Collects every bundle the authenticator response receives, in order of arrival.
     */
    private final List<Bundle> results = new ArrayList<>();
    private Intent signInIntent;

    /** Asks the authenticator that WMAccountService binds to add an account, as AccountManager does. */
    @Before
    public void addAccountThroughTheService() throws Exception {
        // AccountManager calls under Robolectric need this permission granted on the shadow
        // application.
        shadowOf(application).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        // Binds the service with the authenticator action and wraps its binder as
        // IAccountAuthenticator, the same interface the system uses.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(WMAccountService.class, bind).create().get().onBind(bind));
        // The stub response only records results; continuation and error callbacks are ignored.
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                results.add(result);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, "com.miroro.auth", null, null, new Bundle());
        // The first result is the addAccount answer; removing it means a later sign-in result sits
        // at index 0.
        signInIntent = results.remove(0).getParcelable(AccountManager.KEY_INTENT);
    }

    private Activity signIn(String password) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(WMAccountAuthenticatorActivity.class, signInIntent).setup().get();
        // Signs in as "jdoe" with domain "HOMEOFFICE", which the success test later reads back as
        // the domain user data.
        ClientApp.signIn(activity, "jdoe", password, "HOMEOFFICE", "");
        // Waits until the screen either finishes, which marks success, or shows an alert, which
        // marks a failure.
        ClientApp.await(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    @Test
    public void binderAnswersAddAccountWithTheSignInScreen() {
        assertEquals(WMAccountAuthenticatorActivity.class.getName(), signInIntent.getComponent().getClassName());
        assertTrue(signInIntent.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    @Test
    public void signingInAddsTheAccountWithItsTokenAndUserData() throws Exception {
        Activity activity = signIn("s3cret");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Account[] accounts = AccountManager.get(application).getAccountsByType("com.miroro.auth");
        assertEquals(1, accounts.length);
        assertEquals("jdoe", accounts[0].name);
        AccountManager accountManager = AccountManager.get(application);
        // The stored token is encrypted, so it is decrypted with KeyStoreCrypto before the server
        // checks it.
        CryptoStore crypto = new KeyStoreCrypto();
        crypto.setContext(application);
        assertTrue(server.isTokenValid(crypto.decrypt(accountManager.peekAuthToken(accounts[0], "general-purpose"))));
        assertEquals("HOMEOFFICE", accountManager.getUserData(accounts[0], "domain"));
        // The expiry must lie in the future for the new account to count as signed in.
        assertTrue(Long.parseLong(accountManager.getUserData(accounts[0], "expiresAt")) > System.currentTimeMillis());
        // The authenticator response also received the user bundle under the "userid" key.
        assertEquals("jdoe", results.get(0).getString("userid"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndAddsNoAccount() throws Exception {
        Activity activity = signIn("wrong");
        // The dialog shows the server's message text exactly, and the screen stays open for
        // another try.
        assertEquals("Invalid user ID or password",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertEquals(0, AccountManager.get(application).getAccountsByType("com.miroro.auth").length);
    }

    @Test
    public void reopeningBroadcastsTheSignedInUserOrPrefillsAnExpiredOne() throws Exception {
        signIn("s3cret");
        List<Intent> signedIn = new ArrayList<>();
        // Registers for UserSignedIn on the local broadcast manager, where the reopened screen is
        // expected to announce the user.
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                signedIn.add(intent);
            }
        }, new IntentFilter(SsoBroadcast.UserSignedIn.getValue()));

        // Reopening while the token is still valid broadcasts the user and finishes the screen
        // without any input.
        Activity again = Robolectric.buildActivity(WMAccountAuthenticatorActivity.class, signInIntent).setup().get();
        assertTrue(ClientApp.await(() -> !signedIn.isEmpty()));
        assertEquals("jdoe", signedIn.get(0).getStringExtra("userid"));
        assertTrue(again.isFinishing());

        Account account = AccountManager.get(application).getAccountsByType("com.miroro.auth")[0];
        // An expiry of "1" is one millisecond after the epoch, long before the current time, so
        // the account counts as expired.
        AccountManager.get(application).setUserData(account, "expiresAt", "1");
        Activity expired = Robolectric.buildActivity(WMAccountAuthenticatorActivity.class, signInIntent).setup().get();
        assertFalse(expired.isFinishing());
        // The expired account's user id is prefilled in the userid field and the screen stays open
        // for a new sign-in.
        assertEquals("jdoe", ((EditText) expired.findViewById(R.id.userid)).getText().toString());
    }
}
