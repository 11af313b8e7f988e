/*
 * Signs a user in against a token service, asks whether the user is clocked in, and invalidates
 * tokens, each time trying an internal endpoint first and an external one second. Sign-in runs
 * authenticate, then authenticateAt, then callEndpoint, with handleAuthFailure for non-200
 * statuses; parseAuthResponse then copies the token, expiry, refresh token and other response
 * fields onto the same User object that was passed in. isSiteAllowed returns a cached clock status
 * inside its cache window; otherwise it calls checkClockInternal and, if needed,
 * checkClockExternal, which both update one shared ClockResult through parseClockResponse and
 * applyClockStatus. Settings and the last error message live in static fields, so every instance
 * reads and writes the same values through the SsoUserStore getters and setters.
 */
package com.miroro.sso;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.miroro.sso.model.User;
import com.miroro.assets.ResourceStringLoader;
import com.miroro.device.info.RemoteLogger;
import com.miroro.http.HttpClient;
import com.miroro.http.HttpException;
import com.miroro.http.HttpResponse;
import com.miroro.http.MutualTlsHttpClient;
import com.miroro.sso.app.R;
import com.miroro.sso.auth.AuthResult;
import com.miroro.sso.auth.AuthResultImpl;
import com.miroro.sso.clock.model.ClockResult;
import com.miroro.sso.headers.HeaderBuilder;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthManager implements SsoUserStore {
    /**
     * Static like the flags below; the instance setters write it through this, so all AuthManager
     * instances share one value, which setEnvironment narrows to DEV, QA, STG or PROD.
     */
    public static String environment = "PROD";
    /**
     * Token lifetime used when the response has no validity field: 43,200,000 ms, which is 12
     * hours.
     */
    private static final long DEFAULT_VALIDITY_MS = 43200000L;
    /**
     * Response-message keys that parseAuthResponse handles itself or drops; every other key is
     * copied into the user's additional JSON. The static block at the end of the class fills this
     * set.
     */
    private static final Set<String> RESERVED_KEYS = new HashSet<>();
    public static String appPackage = "com.miroro.sso.app";
    /**
     * Last user-facing error text: callEndpoint resets it to the localized communication error
     * before each call, and handleAuthFailure may replace it with the server's message.
     */
    public static String errorMessage = "A network timeout has occurred";
    /**
     * Not assigned in this class; handleAuthFailure only forwards it to buildLogData.
     */
    public static int errorCode = -1;
    public static boolean landscapeLocked;
    public static boolean biometricAllowed;
    public static boolean clockCheckEnabled = false;
    public static String bannerColor;
    public static boolean debugLogging;
    /**
     * Together with CLOCK_CACHE_TTL_MS this sets the cache window in isSiteAllowed: a stored clock
     * status is reused while the time since the last check plus 1 minute stays under 30 minutes,
     * so for up to 29 minutes.
     */
    private static final long MIN_CLOCK_CACHE_MS = TimeUnit.MINUTES.toMillis(1L);
    private static final long CLOCK_CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(30L);
    private final Context context;
    private final ResourceStringLoader messageProvider;
    private final RemoteLogger analyticsLogger;

    /**
     * The context serves headers, resources and HTTP clients; the logger posts analytics events to
     * a fixed logging endpoint.
     */
    public AuthManager(Context context) {
        this.messageProvider = new ResourceStringLoader(context);
        this.context = context;
        this.analyticsLogger =
                new RemoteLogger("https://analytics.example/analytics/wmsso/mobileclientlogging", context);
    }

    /**
     * The external mutual-TLS endpoint is tried only after the internal attempt, and only when
     * that attempt left the user with a FAILED state or an empty token. Exceptions from either
     * call are logged and swallowed, so the returned user carries either the token or the failure
     * state and message.
     */
    @Override
    public User authenticate(User user, final String password) {
        final String internalEndpoint =
                "https://internal-proxy" +
                        ".example/api-proxy/service/SSMP/WMSSO/v1/TokenAuthWeb/rest/auth/authenticate/v2";
        final String mtlsEndpoint =
                "https://mtls.external-api.example/api-proxy/service/SSMP/WMSSO/v1/TokenAuthWeb/rest/auth/authenticate/v2";

        String clientType = "Internal";
        // Stays -1 when the internal call throws, so the 4xx shortcut below does not fire.
        int responseCode = -1;

        try {
            final AuthResult result =
                    this.authenticateAt(user, password, internalEndpoint, clientType);
            user = result.getUser();
            responseCode = result.getStatusCode();
        } catch (final Exception ex) {
            this.analyticsLogger.logError(
                    "AcctAuthMESImpl", "Exception",
                    "Exception internal auth: " + ex.toString());
        }
        // With neither a token nor a state, the internal attempt left no trace on the user: no
        // fallback is tried and control goes straight to the final logging.
        if (user != null && (user.getToken() != null || user.getAuthenticationState() != null)) {
            /* A 4xx status from the internal call is final; the external call is
             * only tried when the internal one failed in another way.
             * */
            boolean rejected = responseCode >= 400 && responseCode < 500;
            if( rejected) {
                return user;            // if we have status code return it
            }
            // FAILED comes from a non-200 status, an empty body or a parse error; after a good
            // parse the state is null, so then only an empty token sends the user on to the
            // external call.
            if ("FAILED".equals(user.getAuthenticationState()) || user.getToken().isEmpty()) {
                // Makes createHttpClient build the mutual-TLS client for the second call.
                clientType = "External";
                this.analyticsLogger.logWarning(
                        "AcctAuthMESImpl", "Authenticate",
                        "Internal authentication failed, trying external authentication");
                try {
                    final AuthResult result =
                            this.authenticateAt(user, password, mtlsEndpoint, clientType);
                    user = result.getUser();
                } catch (final Exception ex) {
                    this.analyticsLogger.logError(
                            "AcctAuthMESImpl", "Exception",
                            "Exception external auth: " + ex.toString());
                }
            }
        }
        // Success is judged by a non-null token alone; the site-id extra is added only when the
        // user has a site number.
        if (user != null && user.getToken() != null) {
            final HashMap<String, String> extraData = new HashMap<String, String>();
            extraData.put("user-id", user.getUserId());
            if (user.getSiteNbr() != null) {
                extraData.put("site-id", user.getSiteNbr().toString());
            }
            this.analyticsLogger.logDebugWithExtras(
                    "AcctAuthMESImpl", "Authenticate", "Authenticated Successfully", extraData);
        } else {
            this.analyticsLogger.logError(
                    "AcctAuthMESImpl", "Authenticate", "Internal & External Authentication failed");
        }
        return user;
    }

    /**
     * Returns the call result with the same user attached; an empty body marks the user FAILED
     * with the communication error message unless the server sent one, and a non-empty body is
     * parsed into the user.
     */
    private AuthResult authenticateAt(
            final User user, final String password, final String endpoint,
            final String clientType) {
        final Map<String, String> headers =
                HeaderBuilder.INSTANCE.buildHeaders(this.context, password, user);
        final AuthResult callResult =
                this.callEndpoint(endpoint, headers, user, clientType);
        final String body = callResult.getBody();
        // callEndpoint stores a body only for status 200, so any other status ends up in this
        // branch.
        if (body.isEmpty()) {
            user.setAuthenticationState("FAILED");
            if (user.getAuthenticationResultMsg() == null) {
                user.setAuthenticationResultMsg(this.messageProvider.getStringByName("errorCommunicating"));
            }
        } else {
            final String env = headers.get("WMT-SVC-Env");
            Log.v(
                    "AcctAuthMESImpl",
                    "successful authentication: env : " + env);
            this.parseAuthResponse(body, user);
        }
        // Hands back the same, now updated, user so that authenticate can read both the user and
        // the status code.
        callResult.setUser(user);
        return callResult;
    }

    /**
     * Posts an empty JSON object and returns the raw body. On an HttpException the user is marked
     * FAILED with the communication error and an empty string is returned, which invalidateAt
     * treats as not invalidated.
     */
    public String postRequest(final String url, final Map<String, String> headers,
                              final User user) {
        final HttpClient client = new HttpClient();
        try {
            Log.i("AcctAuthMESImpl", "Using endpoint " + url);
            final HttpResponse response = client.post(url, headers, "{}");
            final String body = response.getBody();
            Log.d("AcctAuthMESImpl", "Client Response: " + body);
            return body;
        } catch (final HttpException ex) {
            Log.e("AcctAuthMESImpl", "Http Client error", ex);
            user.setAuthenticationState("FAILED");
            user.setAuthenticationResultMsg(
                    this.messageProvider.getStringByName("errorCommunicating"));
            return "";
        }
    }

    /**
     * Records the status code on the result and keeps the body only for HTTP 200; every other
     * status goes to handleAuthFailure. An HttpException is only logged, so neither a status code
     * nor a body is set on the result.
     */
    public AuthResult callEndpoint(final String endpoint, final Map<String, String> headers,
                                   final User user, final String clientType) {
        AuthResultImpl authResult = new AuthResultImpl();
        // Reset before every call so that a message from an earlier attempt does not outlive it;
        // handleAuthFailure can overwrite it.
        this.errorMessage = this.context.getResources().getString(R.string.errorCommunicating);
        final HttpClient client = this.createHttpClient(clientType);
        try {
            Log.i("AcctAuthMESImpl", "Using endpoint " + endpoint);
            // A null body is posted here, unlike postRequest, which sends an empty JSON object.
            final HttpResponse response = client.post(endpoint, headers, null);
            final String body = response.getBody();
            int statusCode = response.getStatusCode();
            authResult.setStatusCode(statusCode);
            Log.d("AcctAuthMESImpl",
                    "Response headers " + response.getHeaders().toString() + "statusCode: "
                            + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                authResult.setBody(body);
            }else{
                this.handleAuthFailure(user, response, statusCode);
            }
        } catch (final HttpException ex) {
            Log.e("AcctAuthMESImpl", "Http Client error", ex);
        }
        return authResult;
    }

    /**
     * Only the exact string "Internal" selects a plain HttpClient; any other client type gets a
     * MutualTlsHttpClient built from the context.
     */
    private HttpClient createHttpClient(final String clientType) {
        return clientType.equals("Internal")
                ? new HttpClient() : new MutualTlsHttpClient(this.context);
    }

    /**
     * Always marks the user FAILED. Only when the response has the error-message header does it
     * log the failure and copy the header's first value onto the user and into errorMessage.
     */
    private void handleAuthFailure(final User user, final HttpResponse response, final int statusCode) {
        user.setAuthenticationState("FAILED");
        if (response.getHeaders() != null &&
                response.getHeaders().get("WMT-SVC-ErrMsg") != null) {
            List<String> statusResponse = response.getHeaders().get("WMT-SVC-ErrMsg");
            final String message = statusResponse.get(0);
            final HashMap<String, String> logData =
                    HeaderBuilder.INSTANCE.buildLogData(user, this.errorCode,
                            String.valueOf(statusCode), message);
            this.analyticsLogger.logDebugWithExtras(
                    "AcctAuthMESImpl", "Authenticate", "user was not authenticated",
                    logData);
            user.setAuthenticationResultMsg(message);
            // Returns before the plain assignment below, so errorMessage holds the localized
            // clocked-out text while the user keeps the server's wording.
            if ("Associate is clocked out".equals(message)){
                this.errorMessage = this.context.getResources().getString(R.string.clockedOut);
                return;
            }
            this.errorMessage = message;
        }
    }

    /**
     * Expects the token at userAuthResponse.responseMessage.Token; a missing path or token throws,
     * and the catch turns that into a FAILED state with the parsing error message. A successful
     * parse sets the authentication state to null.
     */
    private void parseAuthResponse(final String body, final User user) {
        try {
            if (body != null && body.trim().length() > 0) {
                // A body that is valid JSON but not an object fails this cast and is caught like
                // any other parse error.
                final JSONObject reader = (JSONObject) new JSONTokener(body).nextValue();
                final JSONObject obj = reader.getJSONObject("userAuthResponse")
                        .getJSONObject("responseMessage");
                Log.d("AcctAuthMESImpl",
                        "Token received from response");
                user.setToken(obj.getString("Token"));
                user.setAuthenticationState(null);
                Date tokenDate;
                if (obj.has("validity")) {
                    // validity is in seconds: for 3600 the expiry becomes now plus 3,600,000 ms.
                    final long millis = obj.getLong("validity");
                    Log.d("AcctAuthMESImpl", "validity present and set to " + millis);
                    user.setValidity(millis);
                    final Long deltaMillis = user.getValidity() * 1000L;
                    tokenDate = new Date(new Date().getTime() + deltaMillis);
                    user.setExpiresAt(tokenDate.getTime());
                } else {
                    // Without validity the expiry is now plus 12 hours; the setExpiresAt after the
                    // branch stores whichever date was chosen.
                    tokenDate = new Date(new Date().getTime() + AuthManager.DEFAULT_VALIDITY_MS);
                }
                user.setExpiresAt(tokenDate.getTime());
                if (obj.has("refreshToken")) {
                    user.setRefreshToken(obj.getString("refreshToken"));
                }
                // Keys outside RESERVED_KEYS go into additional, which is created on the first
                // such key; an entry that already has the same name is overwritten.
                final Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    if (!AuthManager.RESERVED_KEYS.contains(key)) {
                        if (user.getAdditional() == null) {
                            user.setAdditional(new JSONObject());
                        }
                        user.getAdditional().put(key, obj.get(key));
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("AcctAuthMESImpl", "Error while parsing response", ex);
            user.setAuthenticationState("FAILED");
            user.setAuthenticationResultMsg(
                    this.messageProvider.getStringByName("errorParsing"));
        }
    }

    /**
     * Reads the top-level boolean invalidated. A null or blank body returns false; a body that is
     * not a JSON object or lacks the boolean marks the user FAILED with the parsing message and
     * also returns false.
     */
    public boolean isInvalidated(final String body, final User user) {
        boolean invalidated = false;
        try {
            if (body != null && body.trim().length() > 0) {
                final JSONObject reader = (JSONObject) new JSONTokener(body).nextValue();
                Log.d("AcctAuthMESImpl", "INVALIDATE STATUS " + reader.getBoolean("invalidated"));
                invalidated = reader.getBoolean("invalidated");
            }
        } catch (Exception ex) {
            Log.e("AcctAuthMESImpl", "Error while parsing response", ex);
            user.setAuthenticationState("FAILED");
            user.setAuthenticationResultMsg(
                    this.messageProvider.getStringByName("errorParsing"));
        }
        return invalidated;
    }

    /**
     * Matching ignores case: "qa" becomes QA, while null or any unlisted value such as "uat"
     * becomes PROD.
     */
    @Override
    public void setEnvironment(final String env) {
        Log.d("AcctAuthMESImpl", "APP ENV: " + env);
        if (env != null) {
            if (env.toUpperCase().equals("DEV")) {
                this.environment = "DEV";
            } else if (env.toUpperCase().equals("QA")) {
                this.environment = "QA";
            } else if (env.toUpperCase().equals("STG")) {
                this.environment = "STG";
            } else {
                this.environment = "PROD";
            }
        }
        else {
            this.environment = "PROD";
        }
    }

    /**
     * Like the other setters here, writes a static field, so the value applies to every instance.
     */
    @Override
    public void setPackageName(final String appPackage) {
        this.appPackage = appPackage;
    }

    @Override
    public void setLandscapeLocked(final boolean locked) {
        this.landscapeLocked = locked;
    }

    @Override
    public boolean isLandscapeLocked() {
        return this.landscapeLocked;
    }

    @Override
    public void setClockCheckEnabled(final boolean enabled) {
        this.clockCheckEnabled = enabled;
    }

    @Override
    public boolean isClockCheckEnabled() {
        return this.clockCheckEnabled;
    }

    @Override
    public void setBiometricAllowed(final boolean allowed) {
        this.biometricAllowed = allowed;
    }

    @Override
    public boolean isBiometricAllowed() {
        return this.biometricAllowed;
    }

    @Override
    public String getEnvironment() {
        return this.environment;
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public String takeBannerColor() {
        // Read-once: the banner colour is cleared, so a second call returns null until it is set
        // again.
        final String toSend = this.bannerColor;
        this.bannerColor = null;
        return toSend;
    }

    /**
     * Valid only with a non-empty token and a stored expiry, and only while the current time is
     * strictly before that expiry, which parseAuthResponse stores as epoch milliseconds.
     */
    @Override
    public boolean isSessionValid(final User user) {
        if (user.getToken() == null || user.getToken().isEmpty() ||
                user.getExpiresAt() == null) {
            return false;
        }
        final Date currentDate = new Date();
        final Date tokenDate = new Date(user.getExpiresAt());
        return currentDate.before(tokenDate);
    }

    /**
     * Uses the account read synchronously from SharedPrefsAccountStore; userId appears only in the
     * log text. Inside the cache window the stored status is returned with no network call.
     * Otherwise the internal check runs, the external one follows only when the internal check
     * returns null, and the final status is saved through ClockCheckPrefs.
     */
    @Override
    public boolean isSiteAllowed(final String userId, final int siteNumber) {
        // Only applyClockStatus changes this, on clock status 1 or 2; if neither call yields one,
        // the value given to the constructor is returned and cached.
        ClockResult status = new ClockResult(true);
        final AccountStore accountStore = new SharedPrefsAccountStore();
        accountStore.setContext(this.context);
        final User user = accountStore.loadAccount();
        final ClockCheckPrefs clockCookies = new ClockCheckPrefs(this.context);
        final long lastCheckMillis = clockCookies.getLastClockCheck().getTime();
        final long timeSinceLastCheckMillis =
                System.currentTimeMillis() - lastCheckMillis;
        final HashMap<String, String> logData =
                HeaderBuilder.INSTANCE.buildLogData(user, timeSinceLastCheckMillis, null, null);
        // Example: a check 10 minutes ago gives 11 < 30, so the cached status is used; 29.5
        // minutes ago gives 30.5, so the server is asked.
        if (timeSinceLastCheckMillis + MIN_CLOCK_CACHE_MS < CLOCK_CACHE_TTL_MS) {
            boolean responseStatus = clockCookies.getClockCheckStatus();
            this.analyticsLogger.logWarningWithExtras(
                    "AcctAuthMESImpl", "Clock_Check", "Returning cached Clock Status" + responseStatus,
                    logData);
            return responseStatus;
        }
        // Headers come from the stored account's token, not from a freshly authenticated user.
        final HashMap<String, String> headers =
                HeaderBuilder.INSTANCE.buildTokenHeaders(user);
        final HttpClient client = new HttpClient();
        String response = this.checkClockInternal(client, status, headers, logData);
        // null means no response, a retryable status, a null body, or an exception thrown before
        // the body was read.
        if (response == null) {
            this.checkClockExternal(client, status, headers, logData);
        }
        this.analyticsLogger.logDebugWithExtras(
                "AcctAuthMESImpl", "Clock_Check", userId + "'s clock status is " + status,
                logData);
        // Stored whether it came from a server answer or is still the initial value.
        clockCookies.setClockCheckStatus(status.status);
        return status.status;
    }

    /**
     * Returns the body when the internal call settled the question, and null to request the
     * external call. The body is parsed before the status is checked, so a status set here may
     * later be overwritten by the external call.
     */
    private String checkClockInternal(final HttpClient client,  final ClockResult status,
                                      final HashMap<String, String> headers,
                                      final HashMap<String, String> logData) {
        String responseBody = null;
        try {
            final String internalEndpoint =
                    "https://internal-proxy" +
                            ".example/api-proxy/service/SSMP/WMSSO/v2/TokenAuthWeb/rest/clockcheck";

            final HttpResponse response = client.get(internalEndpoint, headers);
            if (response == null) {
                this.analyticsLogger.logWarningWithExtras(
                        "AcctAuthMESImpl", "Clock_Check", "No response through internal tow API",
                        logData);
                return null;
            }
            responseBody = response.getBody();
            int statusCode = response.getStatusCode();
            // Status codes go into the shared logData map, which the external check extends with
            // its own entries.
            logData.put("Tow Int Status Code",String.valueOf(statusCode));
            if (responseBody != null) {
                this.parseClockResponse(responseBody, "Internal", status,logData);
            }
            // Example: 503 or 302 return null and trigger the external call; 404 returns the body,
            // so a client error is not retried externally.
            if (isRetryableStatus(statusCode)) return null;

            Log.d("AcctAuthMESImpl", "Response headers " + responseBody);
        } catch (HttpException ex) {
            Log.e("AcctAuthMESImpl", "Failed Internal clock check", ex);
            this.analyticsLogger.logError("AcctAuthMESImpl",
                    "Clock_Check", ex.toString());

        } catch (Exception e) {
            e.printStackTrace();
            this.analyticsLogger.logErrorWithExtras(
                    "AcctAuthMESImpl", "Clock_Check", "Something happened in internal TOW api error: "
                            + e.toString(), logData);
        }
        return responseBody;
    }

    /**
     * True for any status other than 200 that lies outside 400–499: 204, 302 and 500 are
     * retryable, while 200 and 404 are not.
     */
    private boolean isRetryableStatus(int statusCode) {
        return HttpURLConnection.HTTP_OK != statusCode &&
                ((statusCode < 400) || (statusCode >= 500)) ;
    }

    /**
     * A non-empty errorCode is logged with its error details and leaves status untouched.
     * Otherwise clockStatus must be an integer; a missing or non-numeric value raises a
     * JSONException, which is caught and logged.
     */
    private void parseClockResponse(String responseBody, String type, ClockResult status,
                                    HashMap<String, String> logData) {
        Log.d("AcctAuthMESImpl", type + " Call Response: " + responseBody);
        try {
            JSONObject object = new JSONObject(responseBody);
            String errorCode = object.optString("errorCode");
            String desc = object.optString("errorDesc");
            String id = object.optString("id");
            if (TextUtils.isEmpty(errorCode)) {
                int clockStatus = object.getInt("clockStatus");
                logData.put("Clock Status Desc" , object.optString("clockStatusDesc"));
                logData.put("Clock Status" , String.valueOf(clockStatus));
                this.analyticsLogger.logWarningWithExtras(
                        "AcctAuthMESImpl", "Clock_Check", type + " tow API Response over " +
                                type + " network", logData);
                applyClockStatus(type, status, clockStatus, logData);
                return;
            }
            logData.putAll(HeaderBuilder.INSTANCE.buildErrorData(errorCode, desc, id));
            this.analyticsLogger.logErrorWithExtras(
                    "AcctAuthMESImpl", "Clock_Check", "Error receiving clock status over " +
                            "" + type + "network from server", logData);

        } catch (JSONException e) {
            this.analyticsLogger.logErrorWithExtras("AcctAuthMESImpl", "Clock_Check",
                    "Error parsing response " + e.getLocalizedMessage(), logData);
        }
    }

    /**
     * Has no result of its own: it changes status only through parseClockResponse, and any
     * exception is logged and leaves status as it was.
     */
    private void checkClockExternal(HttpClient client, ClockResult status,
                                    HashMap<String, String> headers,
                                    HashMap<String, String> logData) {
        this.analyticsLogger.logWarningWithExtras("AcctAuthMESImpl", "Clock_Check",
                "Internal clock check failed, trying external clock check", logData);
        try {
            Log.d("AcctAuthMESImpl", "trying external clock check");
            final String externalClock =
                    "https://external-api.example/api-proxy/service/SSMP/WMSSO/v2/TokenAuthWeb" +
                            "/rest/clockcheck";
            Log.i("AcctAuthMESImpl", "Using endpoint " + externalClock);
            // Marks in the log data that the external path was taken, next to its status code when
            // a response arrived.
            logData.put("Tow Ext" , "enabled");
            HttpResponse response = client.get(externalClock, headers);
            if (response != null) {
                logData.put("Tow Ext Status Code" , String.valueOf(response.getStatusCode()));
            }
            String responseBody = response.getBody();
            if (responseBody != null) {
                this.parseClockResponse(responseBody, "External", status,
                        logData);
            }
        } catch (HttpException ex) {
            this.analyticsLogger.logError("AcctAuthMESImpl",
                    "Clock_Check", "Http Client Error " + ex.toString());
        } catch (Exception e) {
            e.printStackTrace();
            this.analyticsLogger.logErrorWithExtras(
                    "AcctAuthMESImpl", "Clock_Check", "Something happened in external clock " +
                            "check " + e.toString(), logData);
        }
    }

    /**
     * 1 sets status true and 2 sets it false; any other code is logged and status keeps its
     * current value.
     */
    private void applyClockStatus(String type, ClockResult status, int clockStatus,
                                  HashMap<String, String> logData) {
        switch (clockStatus) {
            case 1:
                status.status = true;
                return;
            case 2:
                status.status = false;
                return;
            default:
                this.analyticsLogger.logErrorWithExtras(
                        "AcctAuthMESImpl", "Clock_Check", "Failed to get clock status from tow " + type
                                + " API", logData);
        }
    }

    /**
     * Returns false without a request when buildUserHeaders yields no headers, and false when
     * postRequest returns an empty body; otherwise it returns the server's invalidated flag.
     */
    public boolean invalidateAt(final User user, final String endpoint) {
        final Map<String, String> headers =
                HeaderBuilder.INSTANCE.buildUserHeaders(user);
        if (!headers.isEmpty()) {
            final String body = this.postRequest(endpoint, headers, user);
            if (!body.isEmpty()) {
                return this.isInvalidated(body, user);
            }
        }
        return false;
    }

    /**
     * The external endpoint is called only when the internal one did not confirm invalidation or
     * threw. The external result is not read, and the method returns true in every case.
     */
    @Override
    public boolean invalidateSession(final User user) {
        final String internalEndpoint =
                "https://internal-proxy" +
                        ".example/api-proxy/service/SSMP/WMSSO/v2/TokenAuthWeb/rest/auth/invalidateToken";
        final String externalEndpoint =
                "https://external-api.example/api-proxy/service/SSMP/WMSSO/v2/TokenAuthWeb/rest/auth/invalidateToken";
        boolean status = false;
        try {
            // Cleared before the network calls, so this happens even if both invalidation requests
            // fail.
            new ClockCheckPrefs(this.context).clear();
            status = this.invalidateAt(user, internalEndpoint);
        } catch (final Exception ex) {
            Log.e("Authenticate", "Exception internal auth", ex);
        }
        if(status == false){
            this.invalidateAt(user,externalEndpoint);
        }
        return true;
    }

    static {
        // code is reserved too, so a response's code field never reaches additional.
        RESERVED_KEYS.add("code");
        RESERVED_KEYS.add("Token");
        RESERVED_KEYS.add("validity");
        RESERVED_KEYS.add("refreshToken");
    }
}
