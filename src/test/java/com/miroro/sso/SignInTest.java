/*
 * Covers the typed sign-in flow that starts with a client request: the reply to the client, saving
 * the account, the user-changed broadcast and the token passed to the pfSso service. It also
 * covers an unreadable saved user, a wrong password, form validation, falling back to the
 * mutual-TLS endpoint and reusing a saved session. Each test uses the client field, whose replies
 * list collects the answers, and counts authenticate calls in the server log to prove when nothing
 * was sent.
 */
package com.miroro.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miroro.sso.app.R;
import com.miroro.sso.model.SsoBroadcast;
import com.miroro.sso.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AuthServer;
import standin.ClientApp;

public class SignInTest extends HostTest {
    /**
     * JUnit creates a new instance for each test method, so the replies list always starts empty.
     */
    private final ClientApp client = new ClientApp();

    private static User savedUser(long expiresAt) {
        User user = new User();
        user.setUserId("jdoe");
        user.setToken("old-token");
        user.setDomain("STORE");
        user.setCountryCode("US");
        user.setSubDomain("GROCERY");
        user.setSiteNbr(5L);
        // expiresAt decides whether the saved session is reused: tests pass now minus 1000 ms for
        // expired and now plus 60000 ms for valid.
        user.setExpiresAt(expiresAt);
        return user;
    }

    private long authenticateRequests() {
        // Matched with contains, so authenticate calls to any host are counted.
        return server.requests.stream().filter(r -> r.contains("/authenticate/v2")).count();
    }

    @Test
    public void signInFromRequestRepliesSavesBroadcastsAndHandsTokenOn() throws Exception {
        // An expired saved user with site 5 and an old token, so the fresh sign-in at site 100
        // changes fields.
        save(savedUser(System.currentTimeMillis() - 1000));
        WMLoginActivity activity = client.request(application, new Bundle()).get();
        ClientApp.signIn(activity, "jdoe", "s3cret", "STORE", "100");
        // The reply and the token handed to pfSso arrive separately, so the test waits for both.
        assertTrue(ClientApp.await(() -> !client.replies.isEmpty() && pfSso.token != null));

        Bundle reply = client.replies.get(0);
        assertEquals("jdoe", reply.getString("userid"));
        assertEquals(100L, reply.getLong("siteNbr"));
        assertTrue(server.isTokenValid(reply.getString("token")));
        assertTrue(reply.getLong("expiresAt") > System.currentTimeMillis());
        assertEquals(reply.getString("token"), pfSso.token);
        assertTrue(activity.isFinishing());

        AccountStore store = new SharedPrefsAccountStore();
        store.setContext(application);
        User saved = store.loadAccount();
        assertEquals("jdoe", saved.getUserId());
        assertEquals(reply.getString("token"), saved.getToken());
        assertEquals(Long.valueOf(100L), saved.getSiteNbr());

        Intent changed = shadowOf(application).getBroadcastIntents().stream()
                .filter(i -> SsoBroadcast.UserChanged.getValue().equals(i.getAction())).findFirst().get();
        assertEquals("jdoe", changed.getStringExtra("userid"));
        // The saved user differed from the new login in site number and token, and the broadcast
        // names exactly those two, in this order.
        assertEquals(Arrays.asList("siteNbr", "token"),
                changed.getStringArrayListExtra("com.miroro.sso.CHANGED_FIELDS"));
    }

    @Test
    public void unreadableSavedUserIsReportedOnceWithoutItsTokenAndSignInStillReplies() throws Exception {
        CryptoStore crypto = new KeyStoreCrypto();
        crypto.setContext(application);
        // Writes an encrypted record straight into the "wmUser" key; its JSON has no user id, and
        // the test expects loading it to fail.
        application.getSharedPreferences("WMAccount", Context.MODE_PRIVATE).edit().putString("wmUser",
                crypto.encrypt("{\"token\":\"secret-token\",\"domain\":\"STORE\",\"country\":\"US\"}")).commit();
        List<String> reports = new CopyOnWriteArrayList<>();
        AccountStore store = new SharedPrefsAccountStore();
        store.setContext(application);
        store.loadAccountAsync(new AccountStore.LoadCallback() {
            @Override
            public void onLoaded(User user) {
                reports.add("loaded " + user);
            }

            @Override
            public void onLoadFailed(Throwable error) {
                reports.add("failed: " + error.getMessage());
            }
        });
        assertTrue(ClientApp.await(() -> !reports.isEmpty()));
        // A fixed wait after the first report to catch a second callback; exactly one must arrive.
        ClientApp.await(() -> false, 500);
        assertEquals(1, reports.size());
        // The failure message must not echo the token held in the stored JSON.
        assertTrue(reports.get(0), reports.get(0).startsWith("failed") && !reports.get(0).contains("secret-token"));

        ClientApp.signIn(client.request(application, new Bundle()).get(), "jdoe", "s3cret", "HOMEOFFICE", "");
        assertTrue(ClientApp.await(() -> !client.replies.isEmpty()));
        // A sign-in still succeeds and replaces the unreadable record with a readable account.
        assertEquals("jdoe", store.loadAccount().getUserId());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndEnablesTheForm() throws Exception {
        WMLoginActivity activity = client.request(application, new Bundle()).get();
        ClientApp.signIn(activity, "jdoe", "wrong", "HOMEOFFICE", "");
        assertTrue(ClientApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid user ID or password", shadowOf(alert).getMessage().toString());
        // After the error the user id field is enabled again, so the form can be retried.
        assertTrue(activity.findViewById(R.id.userid).isEnabled());
        assertTrue(client.replies.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingFieldsAndInvalidCharactersAreListedAndNothingIsSent() throws Exception {
        WMLoginActivity activity = client.request(application, new Bundle()).get();
        // The validation dialog appears synchronously, so no await is needed before reading it.
        ClientApp.signIn(activity, "", "", "STORE", "");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Missing fields", shadowOf(alert).getTitle().toString());
        String message = shadowOf(alert).getMessage().toString();
        // Missing fields are listed one per line in this fixed order.
        assertTrue(message, message.contains("- User ID\n- Password\n- Store / Club number"));

        // A non-ASCII character in the user id is rejected before any request is made.
        ClientApp.signIn(activity, "j\u00f6e", "s3cret", "STORE", "100");
        assertEquals("Invalid character", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A fixed wait followed by a count of zero shows that neither attempt reached the
        // authenticate endpoint.
        ClientApp.await(() -> false, 1500);
        assertEquals(0, authenticateRequests());
    }

    @Test
    public void mutualTlsEndpointSignsInWhenTheInternalOneIsDown() throws Exception {
        // The internal host answers 503, so login must go through the mutual-TLS host recorded in
        // the request log.
        server.failHost("internal-proxy.example", 503);
        WMLoginActivity activity = client.request(application, new Bundle()).get();
        ClientApp.signIn(activity, "jdoe", "s3cret", "HOMEOFFICE", "");
        assertTrue(ClientApp.await(() -> !client.replies.isEmpty()));

        assertTrue(server.isTokenValid(client.replies.get(0).getString("token")));
        assertTrue(server.requests.contains("POST mtls.external-api.example "
                + "/api-proxy/service/SSMP/WMSSO/v1/TokenAuthWeb/rest/auth/authenticate/v2"));
    }

    @Test
    public void stillValidSavedUserIsRepliedOnResumeAndExpiredOneIsNot() throws Exception {
        save(savedUser(System.currentTimeMillis() - 1000));
        WMLoginActivity expired = client.request(application, new Bundle()).get();
        // An expired saved user is not replied; the form stays open for typing.
        ClientApp.await(() -> false, 1500);
        assertTrue(client.replies.isEmpty());
        assertFalse(expired.isFinishing());

        save(savedUser(System.currentTimeMillis() + 60000));
        WMLoginActivity valid = client.request(application, new Bundle()).get();
        // A still-valid saved user is replied with its old token and the activity finishes, with
        // no authenticate call made.
        assertTrue(ClientApp.await(() -> !client.replies.isEmpty()));
        assertEquals("old-token", client.replies.get(0).getString("token"));
        assertTrue(valid.isFinishing());
        assertEquals(0, authenticateRequests());
    }
}
