/*
 * Checks the client-side helpers against the auth server and token service that HostTest installs:
 * SsoClient's binding to the pfSso service, AccountRemover, the plain and mutual-TLS HTTP clients,
 * the two TLS socket factories and two trust managers. Many calls finish on other threads, so
 * tests usually wait on a side effect (a captured log line, a field on pfSso, the server's request
 * log) rather than on a return value. startLocalServer gives a throwaway HTTPS endpoint where a
 * test needs a status or body that the main server does not produce.
 */
package com.miroro.sso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;
import android.os.Looper;

import com.miroro.http.AcceptAllTrustManager;
import com.miroro.http.HttpClient;
import com.miroro.http.HttpException;
import com.miroro.http.HttpResponse;
import com.miroro.http.MutualTlsHttpClient;
import com.miroro.net.TrustAllManager;
import com.miroro.sso.app.R;
import com.miroro.sso.headers.HeaderBuilder;
import com.miroro.sso.model.User;
import com.miroro.sso2.AccountRemover;
import com.miroro.sso2.SsoClient;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import standin.ClientApp;
import standin.PfSsoService;

public class ClientCallsTest extends HostTest {
    /**
     * Ends with a slash so that appending a path such as LOGIN yields a full endpoint URL.
     */
    private static final String BASE = "https://internal-proxy.example/api-proxy/service/SSMP/WMSSO/";
    private static final String LOGIN = "v1/TokenAuthWeb/rest/auth/authenticate/v2";

    private static boolean logged(String tag, String message) {
        // Matches the whole message exactly against Robolectric's captured log for the tag; a
        // substring does not count.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void ssoClientSendsTokenAndSignOutToPfSsoAndUnbindsWhenAnswered() throws Exception {
        SsoClient client = new SsoClient(application);
        // The token and its expiry reach the service, and once the service has answered, the
        // connection is released, which is why the bound-connection list is empty.
        client.setIamToken("token-1", 1234L);
        assertTrue(ClientApp.await(() -> logged("SSOClient", "Successfully set IAM token in PF SSO")));
        assertEquals("token-1", pfSso.token);
        assertEquals(1234L, pfSso.tokenExpiresAt);
        assertTrue(shadowOf(application).getBoundServiceConnections().isEmpty());

        // Sign-out goes through a fresh binding and clears the token held by the service.
        client.signOut();
        assertTrue(ClientApp.await(() -> logged("SSOClient", "User was silently signed out from PF SSO")));
        assertEquals(null, pfSso.token);
        assertTrue(shadowOf(application).getBoundServiceConnections().isEmpty());

        // After the service package is removed, another setIamToken reaches nothing: the request
        // count stays at the two calls made above.
        shadowOf(application.getPackageManager()).removePackage(PfSsoService.PACKAGE);
        client.setIamToken("token-2", 1L);
        ClientApp.await(() -> false, 500);
        assertEquals(2, pfSso.requests.size());
    }

    @Test
    public void aSecondRequestWhileTheFirstIsUnansweredIsSentOnce() throws Exception {
        SsoClient client = new SsoClient(application);
        client.setIamToken("token-1", 1234L);
        // runs once the service is connected and before it has answered the first request
        new Handler(Looper.getMainLooper()).post(client::signOut);
        assertTrue(ClientApp.await(() -> logged("SSOClient", "User was silently signed out from PF SSO")));
        // Exactly two request codes, in call order: each call is sent once even though the second
        // was issued while the first was still waiting for an answer, and the binding is released
        // afterwards.
        assertEquals(Arrays.asList(5, 2), pfSso.requests);
        assertTrue(shadowOf(application).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void accountRemoverRemovesTheSsoAccountOnce() {
        AccountManager accountManager = AccountManager.get(application);
        // Only the account with the SSO authenticator type is a target; the second account of
        // another type must survive.
        Account account = new Account("jdoe", "com.miroro.ssmp.sso2.authenticator");
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.addAccountExplicitly(new Account("other", "com.example"), null, null);
        AccountRemover remover = new AccountRemover(application);
        assertTrue(remover.removeAccount());
        assertEquals(1, accountManager.getAccounts().length);
        // A second call finds no matching account left and returns false.
        assertFalse(remover.removeAccount());
    }

    @Test
    public void httpClientGetsPostsAndDeletesAgainstTheServer() throws Exception {
        User user = new User();
        user.setUserId("jdoe");
        user.setDomain("HOMEOFFICE");
        // buildHeaders carries the password and user fields as headers; a null body posts without
        // content.
        HttpResponse login = new HttpClient().post(BASE + LOGIN,
                HeaderBuilder.INSTANCE.buildHeaders(application, "s3cret", user), null);
        assertEquals(200, login.getStatusCode());
        assertEquals("application/json", login.getHeaders().get("Content-Type").get(0));
        // The token is nested at userAuthResponse.responseMessage.Token in the login answer.
        user.setToken(new JSONObject(login.getBody()).getJSONObject("userAuthResponse")
                .getJSONObject("responseMessage").getString("Token"));

        Map<String, String> bearer = HeaderBuilder.INSTANCE.buildTokenHeaders(user);
        HttpResponse clock = new HttpClient().get(BASE + "v2/TokenAuthWeb/rest/clockcheck", bearer);
        assertEquals(1, new JSONObject(clock.getBody()).getInt("clockStatus"));
        // Invalidation uses the bearer headers and a JSON body; afterwards the server no longer
        // accepts the token.
        HttpResponse invalidate = new HttpClient().post(BASE + "v2/TokenAuthWeb/rest/auth/invalidateToken", bearer, "{}");
        assertTrue(new JSONObject(invalidate.getBody()).getBoolean("invalidated"));
        assertFalse(server.isTokenValid(user.getToken()));
        // DELETE on the same path returns 404, and the server's request log confirms that the
        // DELETE method was actually sent.
        assertEquals(404, new HttpClient().delete(BASE + "v2/TokenAuthWeb/rest/auth/invalidateToken", bearer, "{}").getStatusCode());
        assertTrue(server.requests.contains("DELETE internal-proxy.example /api-proxy/service/SSMP/WMSSO/v2/TokenAuthWeb/rest/auth/invalidateToken"));

        // With no credential headers the server answers 401, and the client still returns the
        // error body so its message can be read.
        HttpResponse refused = new HttpClient().post(BASE + LOGIN, new HashMap<>(), null);
        assertEquals(401, refused.getStatusCode());
        assertEquals("Invalid user ID or password", new JSONObject(refused.getBody()).getString("message"));
        try {
            // An unresolvable host comes out as HttpException with an "Unknown host" prefix rather
            // than as a raw networking exception.
            new HttpClient().get("https://unknown-host.example/", new HashMap<>());
            fail("unknown host answered");
        } catch (HttpException expected) {
            assertTrue(expected.getMessage().startsWith("Unknown host"));
        }
    }

    @Test
    public void httpClientReadsTheBodyOfASuccessOtherThan200() throws Exception {
        // Answers 201 with a body to check that a success status other than 200 still has its body
        // read.
        HttpsServer local = startLocalServer(exchange -> {
            byte[] body = "{\"created\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            HttpResponse created = new HttpClient().post("https://localhost:" + local.getAddress().getPort() + "/",
                    new HashMap<>(), "{}");
            assertEquals(201, created.getStatusCode());
            assertEquals("{\"created\":true}", created.getBody());
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no grace
            // period for open exchanges.
            local.stop(0);
        }
    }

    @Test
    public void mutualTlsClientPresentsTheBundledCertificate() throws Exception {
        User user = new User();
        user.setUserId("jdoe");
        Map<String, String> headers = HeaderBuilder.INSTANCE.buildHeaders(application, "s3cret", user);
        String url = "https://mtls.external-api.example/api-proxy/service/SSMP/WMSSO/" + LOGIN;
        // Same URL and headers for both clients: the plain client gets 403 and the mutual-TLS
        // client 200, so only the client certificate loaded by MutualTlsHttpClient makes the
        // difference.
        assertEquals(403, new HttpClient().post(url, headers, null).getStatusCode());
        assertEquals(200, new MutualTlsHttpClient(application).post(url, headers, null).getStatusCode());
    }

    @Test
    public void tlsFactoriesAllowOnlyTls12AndTrustManagersDifferOnASelfSignedChain() throws Exception {
        // Both factory classes are built with null key and trust managers and must behave the same
        // way.
        for (SSLSocketFactory factory : new SSLSocketFactory[]{
                new com.miroro.http.TlsSocketFactory(null, null, new SecureRandom()),
                new com.miroro.net.TlsSocketFactory(null, null, new SecureRandom())}) {
            try (SSLSocket socket = (SSLSocket) factory.createSocket("localhost", 443)) {
                // Each socket enables exactly one protocol, and the completed handshake negotiates
                // that protocol.
                assertArrayEquals(new String[]{"TLSv1.2"}, socket.getEnabledProtocols());
                socket.startHandshake();
                assertEquals("TLSv1.2", socket.getSession().getProtocol());
            }
        }

        // Loads the PKCS12 bundled as a raw resource and takes the certificate under its first
        // alias as a one-element chain.
        KeyStore clientKeys = KeyStore.getInstance("PKCS12");
        try (InputStream in = application.getResources().openRawResource(R.raw.mtls_cert_2024_01_02)) {
            clientKeys.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        X509Certificate[] selfSigned = {(X509Certificate) clientKeys.getCertificate(clientKeys.aliases().nextElement())};
        // Returning without an exception means AcceptAllTrustManager accepts this chain.
        new AcceptAllTrustManager().checkServerTrusted(selfSigned, "RSA");
        try {
            // TrustAllManager has to throw CertificateException for the same chain, so the two
            // classes do not behave alike.
            new TrustAllManager().checkServerTrusted(selfSigned, "RSA");
            fail("self-signed chain trusted");
        } catch (CertificateException expected) {
            // the platform's default trust does not know it
        }
    }
}
