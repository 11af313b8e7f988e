/*
 * Shared base for the Robolectric tests. Before each test it takes the application, installs the
 * device key store, starts the auth server with one clocked-in account and installs the pfSso
 * service, then exposes them through protected fields. save() stores a user the way a login does,
 * and startLocalServer() serves one handler over HTTPS on a free local port.
 */
package com.miroro.sso;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.miroro.sso.model.User;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.AuthServer;
import standin.ClientApp;
import standin.DeviceKeyStore;
import standin.PfSsoService;

/** The host as the start sets it up: the key store, the auth server with jdoe, and PF SSO. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application application;
    protected AuthServer server;
    protected PfSsoService pfSso;

    @Before
    public void setUpHost() throws Exception {
        application = RuntimeEnvironment.getApplication();
        DeviceKeyStore.install();
        server = AuthServer.start();
        // The single account that every sign-in test uses; it starts clocked in.
        server.addAccount("jdoe", "s3cret", AuthServer.CLOCKED_IN);
        pfSso = PfSsoService.install(application);
    }

    /** Saves the user as the app does after a login. */
    protected void save(User user) throws InterruptedException {
        AccountStore store = new SharedPrefsAccountStore();
        store.setContext(application);
        // A one-element array lets the anonymous callback set a flag that the enclosing method can
        // still read.
        boolean[] saved = {false};
        store.saveAccount(user, new AccountStore.SaveCallback() {
            @Override
            public void onSaved() {
                saved[0] = true;
            }

            @Override
            public void onSaveFailed(Throwable error) {
                // A failed save throws from the callback; the test fails either through this error
                // or through the await below timing out.
                throw new AssertionError(error);
            }
        });
        // Blocks until onSaved has run, so callers can rely on the account being stored.
        assertTrue(ClientApp.await(() -> saved[0]));
    }

    /** An HTTPS server on a free port of this machine, with the stand-in's certificate. */
    protected static HttpsServer startLocalServer(HttpHandler handler) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The path is relative to the working directory the tests run in.
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults; the server only needs to
        // present its own key.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which callers read back through
        // getAddress().getPort(); backlog 0 uses the system default.
        HttpsServer local = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.setHttpsConfigurator(new HttpsConfigurator(tls));
        local.createContext("/", handler);
        local.start();
        return local;
    }
}
