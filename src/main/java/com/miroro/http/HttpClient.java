/*
 * Sends one HTTPS request per call and returns its status, body and headers as an HttpResponse.
 * Every get, post and delete overload funnels into execute. It first installs a TLSv1.2-only
 * process-wide default socket factory, then opens the connection and applies the SSLContext from
 * createSslContext, the headers and the timeouts. It writes the UTF-8 body if one is given, reads
 * the status, and reads the whole input or error stream into a String. Subclasses change only
 * createSslContext, which MutualTlsHttpClient uses to present a client certificate. Redirects are
 * not followed.
 */
package com.miroro.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HttpClient {

    private final String tag = "HttpClient";

    /**
     * Delegates with a 10000 ms timeout, which execute uses as both the connect timeout and the
     * read timeout.
     */
    public HttpResponse get(String url, Map<String, String> headers) throws HttpException {
        return get(url, headers, 10000);
    }

    public HttpResponse get(String url, Map<String, String> headers, int timeout) throws HttpException {
        return execute(url, "GET", headers, null, timeout);
    }

    public HttpResponse post(String url, Map<String, String> headers, String requestData) throws HttpException {
        return post(url, headers, requestData, 10000);
    }

    public HttpResponse post(String url, Map<String, String> headers, String requestData, int timeout) throws HttpException {
        return execute(url, "POST", headers, requestData, timeout);
    }

    /**
     * DELETE can carry a body here; a null requestData sends no body at all.
     */
    public HttpResponse delete(String url, Map<String, String> headers, String requestData) throws HttpException {
        return delete(url, headers, requestData, 10000);
    }

    public HttpResponse delete(String url, Map<String, String> headers, String requestData, int timeout) throws HttpException {
        return execute(url, "DELETE", headers, requestData, timeout);
    }

    /**
     * Runs once per request inside execute, which only logs an exception from here and keeps the
     * connection's default factory. The "SSL" context with null key managers presents no client
     * certificate.
     */
    protected SSLContext createSslContext() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // null selects the platform's default trust managers
        sslContext.init(null, null, new java.security.SecureRandom());
        return sslContext;
    }

    /**
     * Non-2xx responses still return normally with the error-stream body; only setup, write,
     * handshake, unknown-host and read failures throw HttpException.
     */
    private HttpResponse execute(String urlString, String method, Map<String, String> headers, String requestData, int timeout) throws HttpException {
        HttpResponse httpResponse = new HttpResponse();
        URL url;
        HttpsURLConnection urlConnection;
        String response = "";
        int responseCode = 0;
        String responseMessage = "";
        // Creates a new TlsSocketFactory and sets it as the process-wide HttpsURLConnection
        // default on every request, before the connection is opened.
        useDefaultTrustManagers();
        try {
            Log.d(tag, "Opening connection to " + urlString);
            url = new URL(urlString);
            // This setting is static, so it applies to every HttpURLConnection made afterwards in
            // the process; 3xx responses come back as they are.
            HttpURLConnection.setFollowRedirects(false);
            // A non-https URL fails this cast, and the setup catch below turns that into an
            // HttpException.
            urlConnection = (HttpsURLConnection) url.openConnection();

            try {
                // Replaces the default factory for this connection only; if building it fails, the
                // connection keeps the TLSv1.2 default installed above.
                SSLContext sslContext = createSslContext();
                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                urlConnection.setSSLSocketFactory(socketFactory);
            } catch (Exception ex) {
                Log.e(tag, "caught an exception :" + ex);
            }
            urlConnection.setRequestMethod(method);
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            if (headers != null) {
                for (String headerKey : headers.keySet()) {
                    // setRequestProperty overwrites any earlier value for the same key, so each
                    // name is sent once with the map's value.
                    urlConnection.setRequestProperty(headerKey, headers.get(headerKey));
                }
            }
        } catch (Exception ex) {
            Log.e(tag, "Error while setting up connection", ex);
            throw new HttpException("Error while setting up connection", ex);
        }

        byte[] outputInBytes = new byte[0];
        if (requestData != null) {
            try {
                outputInBytes = requestData.getBytes(StandardCharsets.UTF_8);
                urlConnection.setDoOutput(true);
                // The fixed length is counted in UTF-8 bytes, not characters: "héllo" has 5
                // characters but 6 bytes, so 6 is declared.
                urlConnection.setFixedLengthStreamingMode(outputInBytes.length);
            } catch (Exception ex) {
                Log.e(tag, "Error while parsing requestData", ex);
                throw new HttpException("Error while parsing requestData", ex);
            }

            try {
                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                os.write(outputInBytes);
                os.close();
            } catch (Exception ex) {
                Log.e(tag, "Error while writing out to connection", ex);
                // Disconnects before throwing, because no response will be read on this path.
                urlConnection.disconnect();
                throw new HttpException("Error while writing out to connection", ex);
            }
        }

        try {
            // The first of these calls sends the request if it has not gone out yet, so
            // connection, handshake and host errors surface here.
            responseMessage = urlConnection.getResponseMessage();
            Log.d(tag, "Response object: " + responseMessage);
            responseCode = urlConnection.getResponseCode();

        } catch (SSLHandshakeException ssl) {
            Log.e(tag,"SSL Handshake exception",ssl);
            if (ssl.getCause() != null) {
                Log.e(tag,"further info",ssl.getCause());
                if (ssl.getCause().getCause() != null) {
                    Log.e(tag,"even further info",ssl.getCause().getCause());
                    if (ssl.getCause().getCause().getCause() != null) {
                        Log.e(tag,"yet more info",ssl.getCause().getCause().getCause());
                    }
                }
            }
            throw new HttpException(ssl);
         } catch (UnknownHostException uhe) {
            Log.e(tag, "Unknown host " + url.toString(), uhe);
            throw new HttpException("Unknown host " + url.toString(), uhe);
        } catch (Exception ex) {
            Log.e(tag, "Error while reading response code", ex);
            // Any other failure leaves code 0, which is not 2xx, so the error stream branch is
            // taken below.
            responseCode = 0;
        }
        
        // Only 200 skips this log; another 2xx such as 204 is logged but still read from the input
        // stream.
        if (responseCode != HttpURLConnection.HTTP_OK) {
           Log.e(tag, "Bad response code from connection "+ responseCode + ":" + responseMessage);
        } 
        
        InputStream in = null;
        
        try {
            // Integer division picks the stream by status class: 204 / 100 = 2 reads the input
            // stream, while 404 / 100 = 4 reads the error stream.
            if (responseCode / 100 == 2) {
                Log.d(tag, "using input stream");
                in = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                Log.d(tag, "using error stream");
                in = new BufferedInputStream(urlConnection.getErrorStream());
            }
            byte[] responseData = new byte[8192];
            int length;
            // collect all bytes first so multi-byte characters are not split between reads
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            while((length = in.read(responseData)) != -1) { // reading in the return response
                Log.d(tag, "read in " + length + " bytes");
                received.write(responseData, 0, length);
            }
            // Decodes the whole body once as UTF-8 after reading stops at end of stream (-1).
            response = new String(received.toByteArray(), StandardCharsets.UTF_8);
            in.close();
            urlConnection.disconnect();

            httpResponse.setStatusCode(responseCode);
            httpResponse.setBody(response);
            // Headers are taken from the connection after the body has been read and the
            // connection disconnected.
            httpResponse.setHeaders(urlConnection.getHeaderFields());

            return httpResponse;

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(tag, "Error while reading in from connection", ex);
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(tag, "" + e.getLocalizedMessage());
                }
            }
            urlConnection.disconnect();
            throw new HttpException("Error while reading in from connection", ex);
        }
    }

    private void installTrustManagers(TrustManager[] tm) {
        try {
            // Null key managers mean no client certificate on the default factory; a failure here
            // is only logged, and the request goes on.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(null, tm, new SecureRandom()));
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(tag, "" + ex.getLocalizedMessage());
        }
    }

    private void useDefaultTrustManagers() {
        // Null trust managers select the platform defaults, so the installed factory adds only the
        // TLSv1.2 restriction.
        installTrustManagers(null);
    }
    
}
