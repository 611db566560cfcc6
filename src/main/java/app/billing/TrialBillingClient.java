/*
 * Answers a fixed set of library actions either from the network or from OfflineLibrary. Network
 * calls go through an expiring session and through EndpointFailover across the configured
 * endpoints. The constructor loads its config from an asset, capped at 16384 bytes, and shares it
 * with the offline library. request picks the route: with no validated internet it goes straight
 * to the offline library, and online failures fall back there unless the error message marks them
 * terminal. request is synchronized, so session and sessionExpiry are refreshed by one caller at a
 * time.
 */
package app.billing;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrialBillingClient {
    /**
     * 14 × 60 × 1000 = 840000 ms, the age after which the session is fetched again.
     */
    private static final long SESSION_TTL_MS = 14 * 60 * 1000L;
    public final Context appContext;
    public final JSONObject config;
    public final OfflineLibrary fallback;
    public final EndpointFailover router = new EndpointFailover();
    public long sessionExpiry;
    public JSONObject session;
    public TrialBillingClient(Context context) throws IOException, JSONException {
        appContext = context.getApplicationContext();
        try (InputStream input = context.getAssets().open("billing/trial-config.json")) {
            config = new JSONObject(readStream(input, 16384));
        }
        fallback = new OfflineLibrary(context, config);
    }
    public synchronized JSONObject request(String action, JSONObject params) throws Exception {
        List<String> publicActions = Arrays.asList("state", "index", "page", "pages", "poem",
                "fortune", "narration", "readers", "narrators", "updates");
        // Any action outside these ten throws before either the network or the offline library is
        // touched.
        if (!publicActions.contains(action)) {
            throw new SecurityException("action");
        }
        if (!OfflineLibrary.hasValidatedInternet(appContext)) {
            return fallback.resolve(action, params == null ? new JSONObject() : params);
        }
        try {
            return requestWithSession(action, params);
        } catch (IOException onlineError) {
            // Subscription, conflict and input errors are rethrown instead of
            // falling back to offline data.
            List<String> terminalErrors = Arrays.asList("subscription_required",
                    "request_conflict", "invalid_request");
            if (terminalErrors.contains(onlineError.getMessage())) {
                throw onlineError;
            }
            // If the offline lookup also fails, the online error is rethrown, so callers see the
            // network cause.
            try {
                return fallback.resolve(action, params == null ? new JSONObject() : params);
            } catch (Exception fallbackError) {
                throw onlineError;
            }
        }
    }

    public JSONObject requestWithSession(String action, JSONObject params) throws Exception {
        // A session is fetched on first use, or once elapsedRealtime reaches the stored expiry.
        if (session == null || SystemClock.elapsedRealtime() >= sessionExpiry) {
            session = callEndpoint("session", null);
            sessionExpiry = SystemClock.elapsedRealtime() + SESSION_TTL_MS;
        }
        try {
            return callEndpoint(action, params);
        } catch (IOException error) {
            // Only a session_required error leads to one fresh session and a single repeat call;
            // if that call fails, its error propagates.
            if (!"session_required".equals(error.getMessage())) {
                throw error;
            }
            session = callEndpoint("session", null);
            sessionExpiry = SystemClock.elapsedRealtime() + SESSION_TTL_MS;
            return callEndpoint(action, params);
        }
    }

    public String[] getFallbackEndpoints() {
        JSONArray arr = config.optJSONArray("fallback_endpoints");
        String[] result = new String[arr == null ? 0 : arr.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = arr.optString(i);
        }
        return result;
    }

    public JSONObject callEndpoint(String action, JSONObject params) throws Exception {
        // A fortune call with null params or an empty request_id counts as destructive and passes
        // false as the third argument. Every other call passes true.
        boolean destructive = action.equals("fortune") && (params == null || params.optString("request_id", "").length() <= 0);
        String primary = config.getString("endpoint");
        String[] backups = getFallbackEndpoints();
        return (JSONObject) router.fetchWithFallback(primary, backups, !destructive,
            new ApiCall(this, action, params),
            new HealthCheck(0));
    }

    public InputStream openStream(JSONObject params) throws Exception {
        String primary = config.getString("endpoint");
        String[] backups = getFallbackEndpoints();
        return (InputStream) router.fetchWithFallback(primary, backups, true,
            new NarrationDownloader(this, params),
            new HealthCheck(1));
    }

    public static String readStream(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (true) {
            int read = input.read(chunk);
            if (read == -1) {
                return output.toString("UTF-8");
            }
            output.write(chunk, 0, read);
            // The size check runs after each write of up to 4096 bytes, so a body of exactly
            // maxBytes passes and one byte more throws response_size. The input stream is left
            // open for the caller to close.
            if (output.size() > maxBytes) {
                throw new IOException("response_size");
            }
        }
    }
}
