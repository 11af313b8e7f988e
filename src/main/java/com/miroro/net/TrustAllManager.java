/*
 * X509 trust manager whose client and server checks both defer to the platform's default X509
 * trust manager, so a chain passes here only if that manager accepts it. A fresh default manager
 * is looked up on every check. Any failure to obtain one surfaces as a CertificateException, which
 * callers see as a rejected chain.
 */
package com.miroro.net;

import org.jetbrains.annotations.NotNull;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(@NotNull X509Certificate[] chain,
                                   @NotNull String authType) throws CertificateException {
        defaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(@NotNull X509Certificate[] chain,
                                   @NotNull String authType) throws CertificateException {
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    @NotNull
    public X509Certificate[] getAcceptedIssuers() {
        // Reports no accepted issuers; the two checks above do not consult this list.
        return new X509Certificate[0];
    }

    // Validates certificates against the platform's default trust store.
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes init load the system's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached when the factory offers no X509TrustManager, so the check fails instead of
        // returning null.
        throw new CertificateException("No default X509TrustManager available");
    }

}
