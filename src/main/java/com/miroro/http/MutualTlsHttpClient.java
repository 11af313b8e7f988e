/*
 * Gives HttpClient an SSLContext that presents a client certificate during the TLS handshake. The
 * PKCS12 store bundled as a raw resource is loaded, and its keys become the key managers, while
 * the server is checked against the platform default trust managers. execute calls
 * createSslContext on every request, so the store is read again each time. If any step throws,
 * execute only logs it, and the request goes on without the client certificate.
 */
package com.miroro.http;

import android.content.Context;

import com.miroro.sso.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class MutualTlsHttpClient extends HttpClient {

    private final Context context;

    public MutualTlsHttpClient(Context context) {
        this.context = context;
    }

    @Override
    protected SSLContext createSslContext() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        // The raw resource must be a PKCS12 file; loading it with the wrong password throws before
        // any key manager exists.
        InputStream in = context.getResources().openRawResource(R.raw.mtls_cert_2024_01_02);
        keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());

        // Load Client Keystore
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        // This password recovers the private keys; if it does not match, init throws
        // UnrecoverableKeyException.
        kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());

        KeyManager[] keyManagers = kmf.getKeyManagers();

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // null selects the platform's default trust managers
        TrustManager[] trustManagers = null;

        // Initialize the SSLContext with 2-way checks
        sslContext.init(keyManagers, trustManagers, new java.security.SecureRandom());
        
        return sslContext;
    }
}
