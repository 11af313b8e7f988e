// Stand-in for the company's auth server and its analytics endpoint (a sign-in service, not
// rebuilt): one HTTPS server on this machine, port 443, for the paths the app calls. The app's host
// names reach it through -Djdk.net.hosts.file=stubs/hosts; its certificate is in stubs/server.p12
// and trusted through stubs/truststore.p12. It checks the credentials that HeaderBuilder sends
// against the accounts given to it, issues and invalidates tokens, answers clock checks from each
// account's clock status and records the log entries it receives. It writes headers in the case
// the app reads them (WMT-SVC-ErrMsg), so it speaks HTTP/1.1 itself, one request a connection.
package standin;

import com.miroro.http.AcceptAllTrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public final class AuthServer {
    public static final int CLOCKED_IN = 1;
    public static final int CLOCKED_OUT = 2;
    public static final long VALIDITY_SECONDS = 3600;
    private static final String MTLS_HOST = "mtls.external-api.example";
    private static AuthServer running;

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> clockStatus = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> failingHosts = new ConcurrentHashMap<>();
    /** Each request as "METHOD host path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> logEntries = new CopyOnWriteArrayList<>();
    private final SSLServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "auth-server-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    /** Starts the server once for this process and returns it with no accounts, tokens or records. */
    public static synchronized AuthServer start() throws Exception {
        if (running == null) {
            running = new AuthServer();
        }
        running.passwords.clear();
        running.clockStatus.clear();
        running.tokens.clear();
        running.failingHosts.clear();
        running.requests.clear();
        running.logEntries.clear();
        return running;
    }

    private AuthServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Any client certificate is accepted; the mutual-TLS host only asks that one is sent.
        tls.init(keyManagers.getKeyManagers(), new TrustManager[]{new AcceptAllTrustManager()}, null);
        serverSocket = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket.setWantClientAuth(true);
        workers.execute(() -> {
            while (true) {
                try {
                    SSLSocket connection = (SSLSocket) serverSocket.accept();
                    workers.execute(() -> serve(connection));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public void addAccount(String userId, String password, int status) {
        passwords.put(userId, password);
        clockStatus.put(userId, status);
    }

    public void setClockStatus(String userId, int status) {
        clockStatus.put(userId, status);
    }

    /** Every request to the host gets this status, as from a failing proxy. */
    public void failHost(String host, int status) {
        failingHosts.put(host, status);
    }

    public boolean isTokenValid(String token) {
        return token != null && tokens.containsKey(token);
    }

    private void serve(SSLSocket connection) {
        try (SSLSocket socket = connection) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0"))),
                    StandardCharsets.UTF_8);
            String host = headers.getOrDefault("Host", "").replaceFirst(":\\d+$", "");
            String path = requestLine[1].replaceFirst("\\?.*", "");
            requests.add(requestLine[0] + " " + host + " " + path);
            OutputStream out = socket.getOutputStream();
            try {
                route(socket, out, headers, requestLine[0], host, path, body);
            } catch (JSONException e) {
                reply(out, 400, "Unreadable request", null);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // the client went away or sent no request
        }
    }

    private void route(SSLSocket socket, OutputStream out, Map<String, String> headers, String method,
                       String host, String path, String body) throws IOException, JSONException {
        if (failingHosts.containsKey(host)) {
            reply(out, failingHosts.get(host), null, null);
        } else if (MTLS_HOST.equals(host) && !sentCertificate(socket)) {
            reply(out, 403, "Client certificate required", null);
        } else if (path.endsWith("/rest/auth/authenticate/v2") && method.equals("POST")) {
            login(out, headers);
        } else if (path.endsWith("/rest/clockcheck") && method.equals("GET")) {
            clockCheck(out, headers);
        } else if (path.endsWith("/rest/auth/invalidateToken") && method.equals("POST")) {
            String userId = tokens.remove(bearer(headers));
            reply(out, 200, null, new JSONObject().put("invalidated", userId != null));
        } else if (path.endsWith("/analytics/wmsso/mobileclientlogging") && method.equals("POST")) {
            logEntries.add(new JSONObject(body));
            reply(out, 200, null, new JSONObject());
        } else {
            reply(out, 404, "No such service", null);
        }
    }

    private void login(OutputStream out, Map<String, String> headers) throws IOException, JSONException {
        String authorization = headers.get("Authorization");
        String credentials = authorization == null || !authorization.startsWith("Basic ") ? ":"
                : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        String userId = credentials.substring(0, Math.max(credentials.indexOf(':'), 0));
        String password = credentials.substring(credentials.indexOf(':') + 1);
        if (!password.equals(passwords.get(userId))) {
            reply(out, 401, "Invalid user ID or password", null);
            return;
        }
        if ("STORE".equals(headers.get("WMT-SVC-Domain")) && clockStatus.get(userId) == CLOCKED_OUT) {
            reply(out, 403, "Associate is clocked out", null);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        JSONObject message = new JSONObject()
                .put("code", "200")
                .put("Token", token)
                .put("validity", VALIDITY_SECONDS)
                .put("refreshToken", UUID.randomUUID().toString())
                .put("userId", userId);
        reply(out, 200, null,
                new JSONObject().put("userAuthResponse", new JSONObject().put("responseMessage", message)));
    }

    private void clockCheck(OutputStream out, Map<String, String> headers) throws IOException, JSONException {
        String userId = tokens.get(bearer(headers));
        if (userId == null) {
            reply(out, 401, null, new JSONObject().put("errorCode", "401")
                    .put("errorDesc", "Unknown token").put("id", UUID.randomUUID().toString()));
            return;
        }
        int status = clockStatus.getOrDefault(userId, CLOCKED_IN);
        reply(out, 200, null, new JSONObject().put("clockStatus", status)
                .put("clockStatusDesc", status == CLOCKED_IN ? "Clocked in" : "Clocked out"));
    }

    private static String bearer(Map<String, String> headers) {
        String authorization = headers.get("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static boolean sentCertificate(SSLSocket socket) {
        try {
            return socket.getSession().getPeerCertificates().length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                throw new IOException("connection closed");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).replaceFirst("\r$", "");
    }

    private static void reply(OutputStream out, int status, String errorMessage, JSONObject json)
            throws IOException, JSONException {
        if (json == null) {
            json = new JSONObject().put("message", errorMessage == null ? "unavailable" : errorMessage);
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " Error")
                .append("\r\nContent-Type: application/json\r\nContent-Length: ").append(bytes.length)
                .append("\r\nConnection: close\r\n");
        if (errorMessage != null) {
            head.append("WMT-SVC-ErrMsg: ").append(errorMessage).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }
}
