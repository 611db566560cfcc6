/*
 * Sends one JSON POST over HTTPS and checks the reply, with the behaviour chosen by which
 * constructor built the call. Mode 0 serves the poem content API for a TrialBillingClient. It
 * merges caller params with package, device hash, a fresh nonce and the client session, verifies a
 * signed session reply, and passes embedded offline copies to the client's fallback store. Mode 1
 * serves billing and account endpoints. It verifies the reply as a grant bound to the nonce,
 * checks its kind for the endpoint, and writes phone sessions or the newest grant and its clock
 * anchors into Entitlements and its preferences.
 */
package app.billing;

import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * An EndpointCall that holds different things in owner by mode: a TrialBillingClient in mode 0,
 * and a nullable Boolean store flag in mode 1.
 */
public final class ApiCall implements EndpointCall {
    public final int mode;
    public final Object owner;
    public final String endpoint;
    public final JSONObject params;

    /**
     * Builds a mode-0 content call. The payload may be null, in which case only the fixed fields,
     * and the session where one applies, are sent.
     */
    public ApiCall(TrialBillingClient client, String endpoint, JSONObject payload) {
        this.mode = 0;
        this.owner = client;
        this.endpoint = endpoint;
        this.params = payload;
    }

    /**
     * Returns the parsed reply JSONObject. A non-200 status becomes an IOException in mode 0 or an
     * EntitlementException in mode 1, carrying the server's error field or "connection" when none
     * is read.
     */
    @Override
    public final Object fetchFrom(String baseUrl) throws Exception {
        switch (mode) {
            case  0: {
        TrialBillingClient client = (TrialBillingClient)owner;String endpoint = this.endpoint;JSONObject params = this.params;
                // Both the TLS pin and the signature public key come from this one captured
                // config. The 24 random bytes give each request its own nonce, which a signed
                // session reply must echo.
                JSONObject captured = client.config;byte[] nonce = new byte[24];new SecureRandom().nextBytes(nonce);
        String nonceString = Base64.encodeToString(nonce, 11);
        JSONObject body = new JSONObject()
                    .put("package", "com.example.poetapp").put("device_id", Entitlements.deviceHash).put("nonce", nonceString);
        if (params != null)
                    for (Iterator<String> it = params.keys(); it.hasNext();) {
                        String key = it.next();
                        // Caller params may not set the identity fields or the session. Such a key
                        // throws SecurityException before any connection is made.
                        if (key.equals("package") || key.equals("device_id") || key.equals("nonce") || key.equals("session"))
                            throw new SecurityException();
                        body.put(key, params.get(key));
                    }
        // Every mode-0 endpoint except session carries the client's session.
        if (!endpoint.equals("session"))
            body.put("session", client.session);
        // Only these endpoints ask for an offline copy, and the same flag later decides whether an
        // _offline block is stored.
        boolean cache = Arrays.asList("state", "index", "page", "pages", "poem", "narration").contains(endpoint);
        if (cache)
            body.put("offline_cache", true);URL url = new URL(baseUrl +
                "/v1/poet/" + endpoint);
            // Any non-https base URL is refused before a connection opens.
            if (!"https".equals(url.getProtocol()))
                throw new SecurityException();
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            // Redirects are not followed, so a 3xx reply takes the non-200 error path.
            connection.setConnectTimeout(12000);connection.setReadTimeout(18000);connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
        // The pin check runs before the body is written, so if it throws, nothing has been sent.
        PurchaseHelper.verifyTlsPin(connection, captured);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            // The error body is read with a 4096 limit passed to readStream. If it is not valid
            // JSON, the JSONException propagates instead of the IOException.
            String error = "connection";InputStream errorStream = connection.getErrorStream();
            if (errorStream != null)
                try (InputStream stream = errorStream) {
                    error = new JSONObject(TrialBillingClient.readStream(stream, 4096)).optString("error", "connection");
                }
            throw new IOException(error);
        }
        JSONObject response;
        try (InputStream input = connection.getInputStream()) {
            // The success body is read with a limit of 1048576 bytes.
            response = new JSONObject(TrialBillingClient.readStream(input, 1048576));
        }
        if (endpoint.equals("session")) {
            // Payload and signature arrive base64-encoded. The configured public key is stored in
            // the URL-safe alphabet and is mapped back to '+' and '/' before the standard decode.
            byte[] payload = Base64.decode(response.getString("payload"), 11),
                signature = Base64.decode(response.getString("signature"), 11);
            if (!PurchaseHelper.verifyEd25519Signature(Base64.decode(captured.getString("public_key").replace('-', '+').replace('_', '/'), 0), payload,
                    signature))
                throw new SecurityException("signature");
            JSONObject session = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // The signed session must name this package, this device, the nonce sent above and the
            // poet_session kind. Its expires_at must also exceed server_time by exactly 900
            // (server_time 1000 needs expires_at 1900). Otherwise a SecurityException("identity")
            // is thrown.
            if (!"com.example.poetapp".equals(session.getString("package")) ||
                    !Entitlements.deviceHash.equals(session.getString("device_id")) || !nonceString.equals(session.getString("nonce")) ||
                    !"poet_session".equals(session.getString("kind")) || session.getLong("expires_at") - session.getLong("server_time") != 900L)
                throw new SecurityException("identity");
        }
        // The offline block is stored with the request params (an empty object when null) and this
        // request's nonce, then removed so callers never receive it.
        if (cache && response.has("_offline")) {
            JSONObject offline = response.getJSONObject("_offline");
            try {
                client.fallback.storeResponse(endpoint, params == null ? new JSONObject() : params, offline, nonceString);
            } catch (IOException rejected) {
                // a failed offline save does not fail the request
            }
            response.remove("_offline");
        }
            return response;
        } finally {
            connection.disconnect();
        }
            }
            // In mode 1, a null owner keeps the endpoint as a full path and only rewrites
            // /v1/billing/intent to the web path. A non-null flag builds /v1/billing/<endpoint>,
            // or inserts an extra store segment after /v1/ when true (false and "intent" gives
            // /v1/billing/intent).
            default: {
        String endpoint = this.endpoint;JSONObject params = this.params;Boolean domestic = (Boolean)owner;
                if (domestic == null) {
                    if (endpoint.equals("/v1/billing/intent"))
                        endpoint = "/v1/web/billing/intent";
                } else
                    endpoint = "/v1/" + (domestic ? "myket/" : "") + "billing/" + endpoint;
                // Read before the request goes out, so anchorElapsed is never later than the
                // reply. checkedElapsed is read after it.
                long requestElapsed = SystemClock.elapsedRealtime();
        byte[] nonce = new byte[24];new SecureRandom().nextBytes(nonce);
        String nonceString = Base64.encodeToString(nonce, 11);
        // The endpoint must already start with '/' because it is appended directly to baseUrl.
        URL url = new URL(baseUrl + endpoint);
            if (!"https".equals(url.getProtocol()))
                throw new SecurityException("HTTPS required");
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
        connection.setConnectTimeout(6500);connection.setReadTimeout(25000);connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        JSONObject grant;
        try {
        // account_policy is always 1. The stored phone session is attached only when Entitlements
        // reports one, and caller params are copied after the fixed fields.
        JSONObject body = new JSONObject()
                    .put("package", Entitlements.appContext.getPackageName()).put("device_id", Entitlements.deviceHash)
                    .put("nonce", nonceString)
                    .put("account_policy",
                    1);if (Entitlements.hasPhoneSession())
                body.put("session", Entitlements.prefs().getString("phone_session", ""));if (params != null)
                    for (Iterator<String> keys = params.keys(); keys.hasNext();) {
                        String key = keys.next();
                        body.put(key, params.get(key));
                    }
        // The pin here comes from Entitlements.trialConfig, not from a client config.
        PurchaseHelper.verifyTlsPin(connection, Entitlements.trialConfig);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
            if (status != 200) {
                String error = "connection";
                // Any failure while reading or parsing the error body is ignored and leaves
                // "connection". The size check runs before each write, so at most 4095 + 512 =
                // 4607 bytes are kept.
                try {
                    try (InputStream stream = connection.getErrorStream()) {
                        if (stream != null) {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();byte[] chunk = new byte[512];int read;
                            while ((read = stream.read(chunk)) != -1 && output.size() < 4096)
                                output.write(chunk, 0, read);
                            error = new JSONObject(output.toString("UTF-8")).optString("error", "connection");
                        }
                    }
                } catch (Exception ignored) {
                }
                // A login_required error also clears the stored phone session and its expiry
                // before throwing.
                if ("login_required".equals(error))
                    Entitlements.prefs().edit().remove("phone_session").remove("phone_expires").apply();
                throw new EntitlementException(error);
            }
            // Content endpoints may return up to 1200000 bytes and all others up to 24000. The
            // chunk that crosses the limit triggers the IOException.
            boolean contentCall = endpoint.equals("/v1/account/subscription-visit") || endpoint.equals("/v1/account/content") ||
                    endpoint.startsWith("/v1/account/support/");
            int maximum = contentCall ? 1200000 : 24000;ByteArrayOutputStream responseData = new ByteArrayOutputStream();byte[] chunk = new byte[4096];
        try (InputStream input = connection.getInputStream()) {
            int read;
            while ((read = input.read(chunk)) != -1) {
                responseData.write(chunk, 0, read);
                if (responseData.size() > maximum)
                    throw new IOException("Oversized response");
            }
        }
        JSONObject reply = new JSONObject(new String(responseData.toByteArray(), StandardCharsets.UTF_8));
            // Account calls exclude endpoints ending in /restore and the content endpoints.
            // Purchase, account and content replies go through verifyGrant. Every other reply goes
            // through verifyAndParseGrant and later becomes the stored entitlement grant.
            boolean accountCall = endpoint.startsWith("/v1/account/") && !endpoint.endsWith("/restore") && !contentCall;
            boolean purchaseCall = endpoint.endsWith("/intent") || endpoint.endsWith("/restore-intent");
            grant = purchaseCall || accountCall || contentCall ? Entitlements.verifyGrant(nonceString, reply) :
                    Entitlements.verifyAndParseGrant(nonceString, reply);
            if (contentCall) {
                // Each content endpoint must get its own reply kind, so a valid grant of another
                // kind is rejected.
                String expected = endpoint.endsWith("/content") ? "app_content" :
                        (endpoint.endsWith("/subscription-visit") ? "subscription_visit" : "support_conversation");
                if (!expected.equals(grant.optString("kind")))
                    throw new SignatureException("Wrong app service reply");
            }
            if (accountCall) {
                // /contact/start is tested first because it also ends with /start. Other /start
                // endpoints expect otp_challenge, /verify and /recovery expect phone_session, and
                // anything else expects phone_logout.
                String expected = endpoint.endsWith("/contact/start") ? "phone_session" :
                        (endpoint.endsWith("/start") ? "otp_challenge" :
                                (endpoint.endsWith("/verify") || endpoint.endsWith("/recovery") ? "phone_session" : "phone_logout"));
                if (!expected.equals(grant.optString("kind")))
                    throw new SignatureException("Wrong account reply");
                if ("phone_session".equals(expected)) {
                    String session = grant.getString("session");long serverTime = grant.getLong("server_time"), expires = grant.getLong("expires_at");
                    // The token must be 40 to 64 URL-safe base64 characters. The lifetime must be
                    // positive and at most 31 days (2678400 seconds). The local expiry is now plus
                    // the smaller of 30 days and that lifetime, so a 31-day lifetime is stored as
                    // 30 days in milliseconds.
                    if (!session.matches("[A-Za-z0-9_-]{40,64}") || expires <= serverTime || expires > serverTime + 31L * 86400L)
                        throw new SignatureException("Wrong session expiry");
                    Entitlements.prefs().edit()
                            .putString("phone_session", session)
                            .putLong("phone_expires",
                            System.currentTimeMillis() + Math.min(30L * 86400L * 1000L, 1000L * (expires - serverTime)))
                            .putString("phone_hint", grant.optString("phone_hint")).apply();
                    // The session is already applied at this point, so an invalid recovery key
                    // throws after the session has been stored. A valid key is exactly 43 URL-safe
                    // characters.
                    String recoveryKey = grant.optString("recovery_key", "");
                    if (!recoveryKey.isEmpty()) {
                        if (!recoveryKey.matches("[A-Za-z0-9_-]{43}"))
                            throw new SignatureException("Invalid recovery key");
                        Entitlements.prefs().edit().putString("recovery_key", recoveryKey).apply();
                    }
                } else if ("phone_logout".equals(expected))
                    Entitlements.prefs().edit().remove("phone_session").remove("phone_expires").remove("phone_hint").apply();
            }
            // The payment store must match the route. The web route needs payment_store "web". The
            // true flag needs one specific store value and product SKU. The false flag accepts a
            // missing payment_store or one specific value.
            boolean purchaseCategory = purchaseCall ? (domestic == null ? "web".equals(grant.optString("payment_store")) :
                    (domestic ? "myket".equals(grant.optString("payment_store")) && "myket_30d"
                            .equals(grant.optString("product_sku")) : (!grant.has("payment_store") ||
                            "bazaar".equals(grant.optString("payment_store"))))) : false;
            if (purchaseCall && !purchaseCategory)
                throw new SignatureException("Wrong payment provider");
            if (purchaseCall) {
                String expected = endpoint.endsWith("/restore-intent") ? "restore_intent" : "purchase_intent";
                // Both intent kinds must offer a 30-day period with sku "02".
                if (!expected.equals(grant.getString("kind")) || grant.getInt("period_days") != 30 || !"02".equals(grant.getString("sku")))
                    throw new SignatureException("Invalid billing intent");
            } else if (!accountCall && !contentCall) synchronized (Entitlements.class) {
                // anchorElapsed uses the time taken before the request and checkedElapsed the time
                // after the reply. boot_count falls back to -2 when the setting is absent. The raw
                // reply is saved so the grant can be checked again later.
                Entitlements.grant = grant;Entitlements.anchorElapsed = requestElapsed;Entitlements.checkedElapsed = SystemClock.elapsedRealtime();Entitlements.anchorBoot = Settings.Global.getInt(
                    Entitlements.appContext.getContentResolver(),
                            "boot_count",
                    -2);Entitlements.prefs().edit().putString("signed_grant", reply.toString()).putLong("anchor_elapsed", Entitlements.anchorElapsed)
                            .putInt("anchor_boot",
                    Entitlements.anchorBoot).putLong("checked_elapsed", Entitlements.checkedElapsed).apply();
            }
        } finally {
            connection.disconnect();
        }
            return grant;
            }
        }
    }

    /**
     * Builds a mode-1 billing call. A null domestic flag selects the web path, and true or false
     * selects the two store paths.
     */
    public ApiCall(String endpoint, JSONObject payload, Boolean domestic) {
        this.mode = 1;
        this.endpoint = endpoint;
        this.params = payload;
        this.owner = domestic;
    }
}
