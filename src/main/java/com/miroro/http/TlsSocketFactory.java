/*
 * SSLSocketFactory that builds a TLS context from the given managers and delegates all socket
 * creation to that context's factory. Every createSocket overload passes its result through
 * wrapSocket, so each SSL socket it returns is limited to TLSv1.2. The cipher-suite queries go
 * straight to the delegate, unchanged. HttpClient installs a new instance as the
 * HttpsURLConnection default before each request.
 */
package com.miroro.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    /**
     * Creates a TLS context from the given managers and wraps its socket factory.
     */
    public TlsSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key or trust managers make the context fall back to the platform defaults for that
        // side.
        sslContext.init(keyManagers, trustManagers, random);
        this.delegate = sslContext.getSocketFactory();
    }

    /**
     * Restricts an SSL socket to TLSv1.2.
     */
    private Socket wrapSocket(Socket socket) {
        // Null or plain sockets are returned unchanged; on a platform without TLSv1.2,
        // setEnabledProtocols throws IllegalArgumentException.
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing connected socket s; with autoClose true, closing the
        // returned socket also closes s.
        return wrapSocket(delegate.createSocket(s, host, port, autoClose));
    }
}
