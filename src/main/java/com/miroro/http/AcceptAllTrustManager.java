/*
 * X509TrustManager whose two check methods return without throwing for any chain and auth type,
 * and whose accepted-issuer list is an empty array.
 */
package com.miroro.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class AcceptAllTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType)  {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
