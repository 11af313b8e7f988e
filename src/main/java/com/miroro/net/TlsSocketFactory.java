/*
 * SSL socket factory that restricts each socket it produces to TLS 1.2. It takes the socket
 * factory of a TLS SSLContext initialised with the given key managers, trust managers and random
 * source. Every createSocket overload forwards to that factory, then passes the result through
 * enableTls12. Cipher-suite queries are answered by the wrapped factory unchanged.
 */
package com.miroro.net;

import org.jetbrains.annotations.NotNull;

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

public final class TlsSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public TlsSocketFactory(KeyManager[] keyManagers,
                            TrustManager[] trustManagers,
                            @NotNull SecureRandom secureRandom)
                            throws KeyManagementException, NoSuchAlgorithmException {

        // Null key or trust manager arrays make init fall back to the platform defaults.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, secureRandom);
        delegate = context.getSocketFactory();

    }

    /**
     * Replaces the enabled list rather than adding to it, so other versions such as TLSv1.3 are
     * off even when both ends support them; a plain Socket is returned untouched.
     */
    private final Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }

        return socket;
    }

    @Override
    @NotNull
    public Socket createSocket(@NotNull final String host, final int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);

        return enableTls12(socket);
    }

    @Override
    @NotNull
    public Socket createSocket(@NotNull final String host,
                               final int port,
                               @NotNull final InetAddress localHost,
                               final int localPort) throws IOException {

        Socket socket = delegate.createSocket(host, port, localHost, localPort);

        return enableTls12(socket);
    }

    @Override
    @NotNull
    public Socket createSocket(@NotNull final InetAddress host, final int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);

        return enableTls12(socket);
    }

    @Override
    @NotNull
    public Socket createSocket(@NotNull final InetAddress address,
                               final int port,
                               @NotNull final InetAddress localAddress,
                               final int localPort) throws IOException {

        Socket socket = delegate.createSocket(address, port, localAddress, localPort);

        return enableTls12(socket);
    }

    @Override
    @NotNull
    public Socket createSocket(@NotNull final Socket s,
                               @NotNull final String host,
                               int port,
                               boolean autoClose) throws IOException {

        // Layers TLS over an already connected socket s; with autoClose true, closing the returned
        // socket also closes s.
        Socket socket = delegate.createSocket(s, host, port, autoClose);

        return enableTls12(socket);
    }

    @Override
    @NotNull
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    @NotNull
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
