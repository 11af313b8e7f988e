/*
 * Checks remote logging: the entries posted on sign-in, carrying the caller's package name and
 * device details; how RemoteLogger merges extras; that an unreachable endpoint raises nothing on
 * any thread; and that LogSender reads bodies whole for both success and error answers. Entries
 * land in the server's logEntries asynchronously, so entry() waits for a match before returning
 * it.
 */
package com.miroro.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Bundle;

import com.miroro.device.info.RemoteLogger;
import com.miroro.net.HttpResponse;
import com.miroro.net.LogSender;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import standin.ClientApp;

public class LoggingTest extends HostTest {

    /** The first entry with this value, waiting for it to arrive. */
    private JSONObject entry(String key, String value) throws InterruptedException {
        // optString gives the empty string for a missing key, so entries without the key never
        // match a non-empty value; the search is repeated after the wait to fetch the first match.
        assertTrue(ClientApp.await(() -> server.logEntries.stream().anyMatch(e -> value.equals(e.optString(key)))));
        return server.logEntries.stream().filter(e -> value.equals(e.optString(key))).findFirst().get();
    }

    @Test
    public void signInPostsEntriesWithTheCallersExtrasAndTheDeviceDetails() throws Exception {
        Bundle options = new Bundle();
        options.putString("packageName", "com.example.client");
        ClientApp.signIn(new ClientApp().request(application, options).get(), "jdoe", "s3cret", "STORE", "4242");
        // The sign-in entry is found through the site number typed into the form.
        JSONObject signedIn = entry("site-id", "4242");
        assertEquals("jdoe", signedIn.getString("user-id"));
        assertEquals("Authenticated Successfully", signedIn.getString("Message"));
        assertEquals("Debug", signedIn.getString("Type"));
        assertEquals("com.example.client", signedIn.getString("App-Package-Name"));
        assertEquals("1.0", signedIn.getString("App-Version"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), signedIn.getString("Android-Api-Version"));
        assertEquals(Build.MANUFACTURER, signedIn.getString("Device-Manufacturer"));
        assertEquals("true", signedIn.getString("Network-Connected"));

        HashMap<String, String> extras = new HashMap<>();
        extras.put("TAG", "from extras");
        extras.put("Message", "from extras");
        extras.put("step", "2");
        // Extras carry their own TAG and Message keys, but the entry keeps the "Tag" argument and
        // the fixed message, while an unrelated key such as step passes through unchanged.
        new RemoteLogger("https://analytics.example/analytics/wmsso/mobileclientlogging", application)
                .logWarningWithExtras("Tag", "Log", "fixed message", extras);
        JSONObject warning = entry("Message", "fixed message");
        assertEquals("Tag", warning.getString("TAG"));
        assertEquals("Warning", warning.getString("Type"));
        assertEquals("2", warning.getString("step"));
    }

    @Test
    public void unreachableEndpointMakesTheEntryFailQuietly() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions escaping any thread, including threads the logger starts; the
        // previous handler is restored in finally so other tests keep the default.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            // Nothing listens on port 1 of localhost, so the post fails to connect.
            new RemoteLogger("https://localhost:1/analytics/wmsso/mobileclientlogging", application)
                    .logError("Tag", "Log", "lost");
            // A fixed wait, giving the background send time to fail before the test checks that no
            // crash was recorded.
            ClientApp.await(() -> false, 1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
        assertTrue(server.logEntries.stream().noneMatch(e -> "lost".equals(e.optString("Message"))));
    }

    @Test
    public void logSenderReadsAUtf8BodyWholeAndANon200AnswerFromTheErrorStream() throws Exception {
        // 1 + 9000 characters; each é takes two UTF-8 bytes, so the body is 18001 bytes, and the
        // leading "a" puts every é on an odd byte offset, so a reader that splits bytes into
        // chunks has to rejoin characters cut at chunk boundaries.
        String text = "a" + "\u00e9".repeat(9000);
        HttpsServer local = startLocalServer(exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/ok") ? text : "refused \u00e9")
                    .getBytes(StandardCharsets.UTF_8);
            // /ok answers 200 and any other path 500, each with a UTF-8 body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            String base = "https://localhost:" + local.getAddress().getPort();
            // The body field is private, so it is read through reflection.
            Field body = HttpResponse.class.getDeclaredField("body");
            body.setAccessible(true);
            assertEquals(text, body.get(new LogSender().post(base + "/ok", new HashMap<>(), "{}")));
            // The 500 answer's body still comes back intact, including its non-ASCII character.
            assertEquals("refused \u00e9", body.get(new LogSender().post(base + "/no", new HashMap<>(), "{}")));
        } finally {
            local.stop(0);
        }
    }
}
