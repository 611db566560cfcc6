/*
 * Keeps signed server responses on disk so requests can be answered without a network, and decides
 * offline entitlement from a clock that resists being set backwards. storeResponse verifies a
 * response's Ed25519 signature and nonce, advances the recorded server clock, and writes the raw
 * envelope under the SHA-256 of its resource key, plus pointer files for unlocked pages. resolve
 * and readPage reread and re-verify those files on each call, then apply isEntitled and the
 * free-page rules. The static LOCK serializes clock updates and library reads and writes across
 * every instance.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Offline library of signed server responses with rollback-resistant time checks. */
public final class OfflineLibrary {
    /**
     * Static so every instance shares one lock over the shared preferences and the library
     * directory.
     */
    public static final Object LOCK = new Object();
    public final Context appContext;
    public final File libraryDir;
    public final byte[] publicKey;
    public OfflineLibrary(Context context, JSONObject config) throws JSONException {
        appContext = context.getApplicationContext();
        libraryDir = new File(context.getFilesDir(), "offline-library");
        // The key arrives in the URL-safe alphabet; mapping - and _ back to + and / lets the
        // standard decoder read it.
        publicKey = Base64.decode(config.getString("public_key").replace('-', '+').replace('_', '/'), Base64.DEFAULT);
    }

    public void storeResponse(String action, JSONObject request, JSONObject response, String nonce)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        String resource = actionKey(action, request);
        JSONObject verified = verifySigned(resource, response);
        // The signed nonce must equal the one passed in, so a different signed response cannot be
        // stored in its place.
        if (!nonce.equals(verified.optString("nonce"))) throw new SecurityException("offline_nonce");
        synchronized (LOCK) {
            // server_time is in seconds, hence the factor of 1000.
            long serverMillis = verified.getLong("server_time") * 1000L;
            long wallMillis = System.currentTimeMillis();
            SharedPreferences state = appContext.getSharedPreferences("hafez_offline_clock", Context.MODE_PRIVATE);
            // The clock only moves forward: a response older than the recorded server time leaves
            // the anchor alone. Example: server_ms 5,000,000 with wall 4,990,000 stores offset
            // 10,000.
            if (serverMillis >= state.getLong("server_ms", 0L)) {
                state.edit().putLong("server_ms", serverMillis)
                        .putLong("elapsed", SystemClock.elapsedRealtime())
                        .putLong("wall_ms", wallMillis)
                        .putLong("offset_ms", serverMillis - wallMillis)
                        .putInt("boot", Settings.Global.getInt(
                                appContext.getContentResolver(),
                                Settings.Global.BOOT_COUNT, -1))
                        .putLong("seen_server_ms", serverMillis)
                        .apply();
            }
            // A non-premium state response records a revocation time in seconds; isEntitled then
            // rejects premium documents signed at or before it.
            if (action.equals("state") && !verified.optBoolean("premium")) {
                state.edit().putLong("revoked_at", verified.getLong("server_time")).apply();
            }
            // The raw envelope is stored, not the verified payload, so every read checks the
            // signature again.
            writeJson(new File(libraryDir, sha256Hex(resource) + ".json"), response);
            if (action.equals("pages")) {
                JSONArray pages = verified.getJSONObject("value").getJSONArray("pages");
                for (int index = 0; index < pages.length(); index++) {
                    JSONObject page = pages.getJSONObject(index);
                    if (page.optBoolean("locked")) continue;
                    // Each unlocked page gets a pointer file keyed by collection|page that names
                    // this pages resource, which readPage follows when no single-page entry
                    // exists.
                    String pageResource = request.optString("collection")
                            + "|" + page.getInt("page");
                    writeJson(new File(libraryDir, "page-" + sha256Hex(pageResource) + ".json"),
                            new JSONObject().put("resource", resource));
                }
            }
        }
    }

    public JSONObject resolve(String action, JSONObject request)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        synchronized (LOCK) {
            try {
                if (action.equals("page")) {
                    return readPage(request.getString("collection"), request.getInt("page"));
                }
                if (action.equals("pages")) {
                    String collection = request.getString("collection");
                    int start = request.getInt("start");
                    int count = request.optInt("count", 8);
                    // Out-of-range windows are reported like a missing entry; count is limited to
                    // 1 through 12.
                    if (start < 0 || count < 1 || count > 12) {
                        throw new IOException("offline_missing");
                    }
                    JSONObject state = readCached("state");
                    JSONArray catalogue = state.getJSONObject("value").getJSONArray("catalogue");
                    int total = -1;
                    // There is no break, so if a collection appears twice the last entry's page
                    // count wins; -1 means it is not in the catalogue.
                    for (int index = 0; index < catalogue.length(); index++) {
                        if (collection.equals(catalogue.getJSONObject(index).getString("collection"))) {
                            total = catalogue.getJSONObject(index).getInt("pages");
                        }
                    }
                    if (total < 0) throw new IOException("offline_missing");
                    JSONArray pages = new JSONArray();
                    // Example: total 10, start 8, count 8 reads pages 8 and 9 only.
                    for (int page = start; page < Math.min(total, start + count); page++) {
                        try {
                            pages.put(readPage(collection, page));
                        } catch (IOException error) {
                            // A locked page becomes a placeholder and ends the window; other
                            // errors end it too, but are rethrown when no page was read yet.
                            if ("subscription_required".equals(error.getMessage())) {
                                pages.put(new JSONObject().put("page", page).put("locked", true));
                            } else if (pages.length() == 0) {
                                throw error;
                            }
                            // Stop at the first page that could not be read.
                            break;
                        }
                    }
                    return new JSONObject().put("collection", collection)
                            .put("start", start).put("total", total).put("pages", pages);
                }
                String resource = actionKey(action, request);
                JSONObject document = readCached(resource);
                // isEntitled returns true for non-premium documents, so here it only limits
                // premium ones.
                boolean premium = isEntitled(document);
                JSONObject value = document.getJSONObject("value");
                if (action.equals("state")) {
                    // Offline state claims premium only when the document is premium and still
                    // entitled, and reports zero remaining.
                    return value.put("premium", document.optBoolean("premium") && premium)
                            .put("remaining", 0).put("offline", true);
                }
                // Narration in page mode for pages 0 and 1 is a free preview; index documents need
                // no entitlement either.
                boolean freePreview = action.equals("narration")
                        && "page".equals(request.optString("mode"))
                        && request.optInt("page", -1) >= 0
                        && request.optInt("page", -1) < 2;
                if (!premium && !action.equals("index") && !freePreview) {
                    throw new IOException("subscription_required");
                }
                return value;
            } catch (FileNotFoundException missing) {
                throw new IOException("offline_missing");
            }
        }
    }

    public JSONObject readPage(String collection, int page)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        JSONObject pageDocument;
        try {
            // Tries a document stored for this exact page first, then the pointer written by a
            // pages response.
            pageDocument = readCached("page|" + collection + "|" + page);
        } catch (FileNotFoundException missing) {
            String pointer = readJson(new File(
                    libraryDir, "page-" + sha256Hex(collection + "|" + page) + ".json")).getString("resource");
            // A pointer may only name a pages resource of the same collection.
            if (!pointer.startsWith("pages|" + collection + "|")) throw new SecurityException("offline_page");
            pageDocument = readCached(pointer);
        }
        // Pages 0 and 1 are readable without entitlement.
        if (page >= 2 && !isEntitled(pageDocument)) throw new IOException("subscription_required");
        JSONObject value = pageDocument.getJSONObject("value");
        if (!value.has("pages")) {
            // Single-page responses are verified against the requested
            // collection and page.
            if (!collection.equals(value.optString("collection"))
                    || page != value.optInt("page", -1)) {
                throw new SecurityException("offline_page");
            }
            return value;
        }
        // Only an unlocked entry with the requested page number is returned.
        JSONArray pages = pageDocument.getJSONObject("value").getJSONArray("pages");
        for (int index = 0; index < pages.length(); index++) {
            JSONObject candidate = pages.getJSONObject(index);
            if (candidate.optInt("page", -1) == page && !candidate.optBoolean("locked")) return candidate;
        }
        throw new IOException("offline_missing");
    }

    public JSONObject verifySigned(String resource, JSONObject envelope)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        // Both fields use URL-safe base64 without padding or line breaks.
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Payloads above 2 MiB (2,097,152 bytes) are refused along with bad signatures.
        if (payload.length > 2097152
                || !PurchaseHelper.verifyEd25519Signature(publicKey, payload, signature)) {
            throw new SecurityException("offline_signature");
        }
        JSONObject value = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // Binding kind, package, device and resource means a file from another device, or one
        // stored under another resource's name, fails here.
        if (!"poet_offline_v1".equals(value.optString("kind"))
                || !"com.example.versereader".equals(value.optString("package"))
                || !Entitlements.deviceHash.equals(value.optString("device_id"))
                || !resource.equals(value.optString("resource"))) {
            throw new SecurityException("offline_identity");
        }
        if (value.getLong("server_time") < 0 || value.getLong("expires_at") < 0) {
            throw new SecurityException("offline_time");
        }
        // Callers receive the decoded payload, not the envelope.
        return value;
    }

    public boolean isEntitled(JSONObject envelope) {
        // Non-premium documents are always allowed.
        if (!envelope.optBoolean("premium")) return true;
        SharedPreferences state = appContext.getSharedPreferences("hafez_offline_clock", Context.MODE_PRIVATE);
        long elapsed = SystemClock.elapsedRealtime();
        long wallMillis = System.currentTimeMillis();
        if (envelope.optLong("server_time") <= state.getLong("revoked_at", -1L)) return false;
        // An owner document with expires_at 0 does not expire.
        if (envelope.optBoolean("owner") && envelope.optLong("expires_at", -1L) == 0L) {
            return true;
        }
        long currentTime;
        // The same boot and a non-decreasing elapsedRealtime let the monotonic clock extend the
        // last server time. Example: server_ms 5,000,000 recorded at elapsed 100,000 and read at
        // 160,000 gives 5,060,000. With no recorded state, the defaults -2 and Long.MAX_VALUE
        // force the else branch.
        if (Settings.Global.getInt(appContext.getContentResolver(),
                Settings.Global.BOOT_COUNT, -1) == state.getInt("boot", -2)
                && elapsed >= state.getLong("elapsed", Long.MAX_VALUE)) {
            currentTime = state.getLong("server_ms", Long.MAX_VALUE)
                    + elapsed - state.getLong("elapsed", 0);
        } else {
            // After a reboot, fall back to wall time corrected by the last
            // server offset, rejecting a wall clock more than 60s behind the
            // last recorded one.
            if (wallMillis < state.getLong("wall_ms", Long.MAX_VALUE) - 60_000L) return false;
            // With nothing recorded, wall_ms defaults to Long.MAX_VALUE so the check above returns
            // false; otherwise the stored server-minus-wall offset corrects the wall clock.
            currentTime = wallMillis
                    + state.getLong("offset_ms", Long.MAX_VALUE / 4);
        }
        // Times more than 60 s behind the latest seen server time are rejected, and the seen time
        // is ratcheted up so later checks compare against it.
        if (currentTime < state.getLong("seen_server_ms", 0L) - 60_000L) return false;
        state.edit().putLong("seen_server_ms",
                Math.max(currentTime, state.getLong("seen_server_ms", 0L))).apply();
        // Entitled only within [server_time, expires_at), both converted from seconds to
        // milliseconds.
        return currentTime >= envelope.optLong("server_time") * 1000L
                && currentTime < envelope.optLong("expires_at") * 1000L;
    }

    public JSONObject readCached(String resource)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        // A missing file surfaces as FileNotFoundException from readJson.
        return verifySigned(resource, readJson(new File(libraryDir,
                sha256Hex(resource) + ".json")));
    }

    public static JSONObject readJson(File file) throws IOException, JSONException {
        AtomicFile atomic = new AtomicFile(file);
        try (InputStream input = atomic.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // The 3 MiB cap is checked after each 8 KiB chunk, so up to one chunk past the cap
                // may be buffered before the error.
                if (output.size() > 3145728) {
                    throw new IOException("offline_size");
                }
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    public static void writeJson(File file, JSONObject value) throws IOException {
        AtomicFile atomic = new AtomicFile(file);
        // Writes go through AtomicFile: finishWrite commits, and failWrite discards the partial
        // write and keeps the previous file.
        FileOutputStream output = atomic.startWrite();
        try {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
        } catch (Exception error) {
            atomic.failWrite(output);
            throw error;
        }
    }

    /**
     * Builds the resource key that both the file name hash and the signed resource field must
     * match; absent request fields take the defaults shown.
     */
    public static String actionKey(String action, JSONObject request) {
        switch (action) {
            case "state":
                return "state";
            case "index":
                return "index|" + request.optString("collection");
            case "pages":
                return "pages|" + request.optString("collection") + "|"
                        + request.optInt("start", -1) + "|" + request.optInt("count", 8);
            case "page":
                return "page|" + request.optString("collection") + "|"
                        + request.optInt("page", -1);
            case "poem":
                return "poem|" + request.optInt("poem_id", -1);
            case "narration":
                // Narration nests the key of its mode, e.g. mode page, collection c, page 1 gives
                // narration|page|c|1|poem|reader_one; an unknown or empty mode throws.
                return "narration|" + actionKey(request.optString("mode"), request)
                        + "|" + request.optString("part", "poem")
                        + "|" + request.optString("reader", "reader_one");
            default:
                throw new SecurityException("offline_action");
        }
    }

    public static String sha256Hex(String value) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte give 64 characters; Locale.ROOT keeps the digits
            // ASCII.
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }

    public static boolean hasValidatedInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        // Requires both INTERNET and VALIDATED on the active network; a missing manager or missing
        // capabilities yield false.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
