/*
 * Sends an HTTPS POST with a UTF-8 text body and returns the response body and header fields in an
 * HttpResponse. The public post supplies a fixed timeout, the private post fixes the method, and
 * request does the work. It installs a TlsSocketFactory as the process-wide default socket
 * factory, opens and configures the connection, writes the body, reads the status, then reads the
 * whole success or error stream. A failing step is logged under the "HttpsClient" tag and rethrown
 * as NetworkException, except a failure while reading the status, which is treated as code 0.
 */
package com.miroro.net

import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.security.SecureRandom

import javax.net.ssl.HttpsURLConnection

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManager

class LogSender {

    private val logTag = "HttpsClient"

    /**
     * Runs one request; a failure to open, write or read becomes a NetworkException, and after a
     * failed write or read the connection is disconnected before rethrowing.
     */
    @Throws(NetworkException::class)
    private fun request(uri: String, method: String, headers: Map<String, String>?, body: String?,
                        timeout: Int): HttpResponse {
        val response = HttpResponse()
        val url: URL
        val urlConnection: HttpsURLConnection
        try {
            // The socket factory is set on each call before the connection is opened so this
            // connection picks it up; if setting it fails, the previous default stays and the
            // request goes on.
            enableTls12()
            Log.i(logTag, "Opening connection to $uri")
            url = URL(uri)
            // This is a static setting, so it turns off redirect following for every
            // HttpURLConnection the process opens afterwards, not only this one; a 3xx response is
            // then read from the error stream.
            HttpURLConnection.setFollowRedirects(false)
            // A URI whose scheme is not https gives a connection of another type, and the failing
            // cast is caught below as a setup error.
            urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.requestMethod = method
            // The timeout is in milliseconds and applies separately to connecting and to each
            // read, so a whole request can take longer than the value.
            urlConnection.connectTimeout = timeout
            urlConnection.readTimeout = timeout

        } catch (e: Exception) {
            Log.e(logTag, "Error while setting up connection", e)
            throw NetworkException("Error while setting up connection", e)
        }

        if (headers != null) {
            for (key in headers.keys) {
                val value = headers[key]
                urlConnection.setRequestProperty(key, value)
            }
        }

        if (body != null) {
            val requestData: ByteArray
            try {
                requestData = body.toByteArray(Charset.forName("UTF-8"))
                urlConnection.setDoOutput(true)
                // The Content-Length is the encoded byte count, not the string length: a body "é"
                // is one character but two UTF-8 bytes.
                urlConnection.setFixedLengthStreamingMode(requestData.size)
            } catch (e: Exception) {
                Log.e(logTag, "Error while parsing requestData", e)
                throw NetworkException("Error while parsing requestData", e)
            }

            try {
                val out = BufferedOutputStream(urlConnection.outputStream)
                out.write(requestData)
                out.close()
            } catch (e: Exception) {
                Log.e(logTag, "Error while writing out to connection", e)
                urlConnection.disconnect()
                throw NetworkException("Error while writing out to connection", e)
            }

        }

        var inputStream: InputStream? = null

        var responseMessage = ""
        var responseCode: Int
        try {
            // Asking for the message or code makes the connection send the request and wait for
            // the status line, so connection and handshake errors surface here.
            responseMessage = urlConnection.responseMessage
            Log.d(logTag, "Response object: $responseMessage")
            responseCode = urlConnection.responseCode
        } catch (e: SSLHandshakeException) {
            Log.e(logTag, "SSL Handshake exception", e)
            if (e.cause != null) {
                Log.e(logTag, "further info", e.cause)
                if (e.cause!!.cause != null) {
                    Log.e(logTag, "even further info", e.cause!!.cause)
                    if (e.cause!!.cause!!.cause != null) {
                        Log.e(logTag, "and even more info", e.cause!!.cause!!.cause)
                    }
                }
            }
            throw NetworkException(e)
        } catch (e: UnknownHostException) {
            Log.e(logTag, "Unknown host $url", e)
            throw NetworkException("Unknown host $url", e)
        } catch (e: Exception) {
            Log.e(logTag, "Error while reading response code", e)
            // Any other failure is not rethrown; code 0 is not 2xx, so control falls through to
            // reading the error stream, where a failure is then rethrown.
            responseCode = 0
        }

        // Only exactly 200 skips this log line, though any 2xx is read as success below; a 204 is
        // logged here yet read from the input stream.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Log.e(logTag, "Bad response code from connection $responseCode:$responseMessage")
        }

        try {
            // Any 2xx code counts as success. Any other code is read from the error stream.
            if (responseCode / 100 == 2) {
                Log.d(logTag, "using input stream")
                inputStream = BufferedInputStream(urlConnection.inputStream)
            } else {
                Log.d(logTag, "using error stream")
                inputStream = BufferedInputStream(urlConnection.errorStream)
            }
            val buffer = ByteArray(8192)
            var bytesRead = 0
            // collect all bytes first so multi-byte characters are not split between reads
            val received = ByteArrayOutputStream()
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                Log.d(logTag, "read in $bytesRead bytes")
                received.write(buffer, 0, bytesRead)
            }
            // Decoding happens once after all chunks are collected; an empty body gives an empty
            // string.
            val text = String(received.toByteArray(), Charsets.UTF_8)
            inputStream.close()
            urlConnection.disconnect()
            response.setBody(text)

            response.setHeaders(urlConnection.headerFields)
        } catch (e: Exception) {
            Log.e(logTag, "Error while reading in from connection", e)
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e2: Exception) {
                    // eat it
                }

            }
            urlConnection.disconnect()
            throw NetworkException("Error while reading in from connection", e)
        }

        return response

    }

    /**
     * Fixes the method to POST; every request from this class goes through here.
     */
    private fun post(uri: String, headers: Map<String, String>, body: String, timeout: Int): HttpResponse {
        return request(uri, "POST", headers, body, timeout)
    }

    private fun enableTls12() {
        enableTls12(null)
    }

    private fun enableTls12(trustManagers: Array<TrustManager>?) {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(TlsSocketFactory(null, trustManagers, SecureRandom()))
        } catch (e: Exception) {
            Log.d(logTag, "Exception while trying enableTLSv12 " + e)
        }
    }

    /**
     * The only public entry; it uses a 10000 ms timeout for both connect and read.
     */
    @Throws(NetworkException::class)
    fun post(uri: String, headers: Map<String, String>, postData: String): HttpResponse {
        return post(uri, headers, postData, 10000)
    }
}
