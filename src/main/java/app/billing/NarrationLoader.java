/*
 * Resolves narration audio per reader, records its cache metadata, and serves the audio from the
 * local cache or a network stream. resolveNarration must run first: it picks or creates the
 * reader's client, prefers a verified cached result over a network request, and registers a
 * CacheEntry under the 64-hex cache key. openAudio serves only registered, unexpired keys, and
 * downloadAudio resolves, then drains openAudio's stream within a byte and time budget.
 */
package app.billing;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NarrationLoader {
    public final Context context;
    public final AudioCache audioCache;
    public final ConcurrentHashMap<String, TrialBillingClient> readers = new ConcurrentHashMap<>();
    /**
     * openAudio refuses any key not registered here.
     */
    public final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<>();

    public NarrationLoader(Context context) throws IOException {
        this.context = context.getApplicationContext();
        audioCache = new AudioCache(new File(context.getFilesDir(), "narration"));
    }

    public JSONObject downloadAudio(JSONObject request, long maxBytes, long deadline) throws Exception {
        JSONObject state = resolveNarration(request);
        // Results that are not ready or already cached are returned unchanged.
        if (!state.optBoolean("ready") || state.optBoolean("cached")) return state;
        long bytes = state.getLong("bytes");
        if (bytes > maxBytes || SystemClock.elapsedRealtime() >= deadline) throw new IOException("download_budget");
        // Needs the size plus 32 MiB free; e.g. a 5 MiB file needs 37 MiB usable.
        if (context.getFilesDir().getUsableSpace() < bytes + (32L * 1_048_576)) {
            throw new IOException("storage_low");
        }
        long start = SystemClock.elapsedRealtime();
        try (InputStream input = openAudio("/poetbook/audio/" + state.getString("cache_key") + ".mp3")) {
            byte[] buffer = new byte[16_384];
            // Bytes are discarded here; the loop only drives the stream to its end, checking
            // interruption and the deadline after every chunk.
            while (input.read(buffer) != -1) {
                if (Thread.currentThread().isInterrupted()
                        || SystemClock.elapsedRealtime() >= deadline) {
                    throw new IOException("download_paused");
                }
            }
        }
        // bytes*8 per millisecond equals kilobits per second: 1,000,000 bytes in 2,000 ms stores
        // 4,000; the floor of 1 avoids division by zero.
        long elapsed = Math.max(1L, SystemClock.elapsedRealtime() - start);
        context.getSharedPreferences("poet_downloads", Context.MODE_PRIVATE).edit()
                .putLong("observed_kbps", (bytes * 8L) / elapsed).apply();
        return state.put("cached", true).put("download_required", false);
    }

    public InputStream openAudio(String path) throws Exception {
        if (!path.startsWith("/poetbook/audio/")) throw new SecurityException();
        // The prefix is 16 characters; the remainder must be 64 lowercase hex digits plus .mp3.
        String file = path.substring(16);
        if (!file.matches("[0-9a-f]{64}\\.mp3")) throw new SecurityException();
        CacheEntry entry = entries.get(file.substring(0, 64));
        if (entry == null || entry.expiresAt < SystemClock.elapsedRealtime()) throw new SecurityException();
        String digest = path.substring(16, 80);
        AudioCache.validateMetadata(digest, entry.sha256, entry.bytes);
        synchronized (audioCache) {
            if (audioCache.verifyCached(digest, entry.sha256, entry.bytes)) {
                return new FileInputStream(
                        new File(audioCache.directory, digest + ".mp3"));
            }
        }
        TrialBillingClient owner = entry.owner;
        InputStream encrypted;
        // Per-reader lock, so the session check, refresh and stream opening for one reader do not
        // interleave.
        synchronized (owner) {
            if (!OfflineLibrary.hasValidatedInternet(owner.appContext)) {
                throw new IOException("offline_missing");
            }
            // Sessions are renewed when missing or once 840,000 ms (14 minutes) have passed since
            // the last refresh.
            if (owner.session == null
                    || SystemClock.elapsedRealtime() >= owner.sessionExpiry) {
                owner.session = owner.callEndpoint("session", null);
                owner.sessionExpiry = SystemClock.elapsedRealtime() + 840_000L;
            }
            try {
                encrypted = owner.openStream(entry.payload);
            } catch (IOException validationFailure) {
                // Only session_required is retried, once, with a fresh session; other errors and a
                // second failure propagate.
                if (!"session_required".equals(validationFailure.getMessage())) {
                    throw validationFailure;
                }
                owner.session = owner.callEndpoint("session", null);
                owner.sessionExpiry = SystemClock.elapsedRealtime() + 840_000L;
                encrypted = owner.openStream(entry.payload);
            }
        }
        try {
            return new AudioCacheStream(audioCache, encrypted,
                    digest, entry.sha256, entry.bytes);
        } catch (Exception error) {
            encrypted.close();
            throw error;
        }
    }

    public JSONObject resolveNarration(JSONObject request) throws Exception {
        // Copies the request through its JSON text so the removals do not alter the caller's
        // object, and drops client-supplied cache fields.
        JSONObject payload = new JSONObject(request.toString());
        payload.remove("cache_key");
        payload.remove("cached_sha256");
        payload.remove("prefetch");
        String readerKey = payload.optString("reader", "reader_one");
        if (!readerKey.matches("[a-z_0-9]{1,60}")) throw new SecurityException("reader");
        TrialBillingClient owner = readers.get(readerKey);
        // Double-checked creation under the map lock keeps one client per reader key.
        if (owner == null) {
            synchronized (readers) {
                owner = readers.get(readerKey);
                if (owner == null) {
                    owner = new TrialBillingClient(context);
                    readers.put(readerKey, owner);
                }
            }
        }
        // Reads the raw field, so an omitted reader never counts; reader_two with part poem is
        // meaningOnly, with part meaning it is not.
        boolean meaningOnly = "reader_two".equals(payload.optString("reader"))
                && !"meaning".equals(payload.optString("part"));
        JSONObject resolved = null;
        try {
            JSONObject candidate = owner.fallback.resolve("narration", payload);
            boolean usableAlignment = !meaningOnly
                    || "asr_aligned_approximate".equals(candidate.optString("word_timing"));
            // A cached candidate wins only if ready, its file verifies by key, hash and size, and
            // its timing is usable or no validated internet is available.
            if (candidate.optBoolean("ready") && audioCache.verifyCached(
                    candidate.getString("cache_key"), candidate.getString("sha256"),
                    candidate.getLong("bytes")) && (usableAlignment || !OfflineLibrary.hasValidatedInternet(context))) {
                resolved = candidate;
            }
        } catch (Exception ignored) {
            // Fall back to the network request when no cached narration is usable.
        }
        if (resolved == null) resolved = owner.request("narration", payload);
        String cacheKey = resolved.getString("cache_key");
        // openAudio and the src path build file names from this key.
        if (!cacheKey.matches("[0-9a-f]{64}")) throw new SecurityException();
        if (!resolved.optBoolean("ready")) return resolved;
        // A meaningOnly result without approximate alignment keeps its audio but loses word and
        // verse cues.
        if (meaningOnly
                && !"asr_aligned_approximate".equals(resolved.optString("word_timing"))) {
            resolved.put("word_timing", "unavailable");
            resolved.put("verse_cues", new JSONArray());
            resolved.remove("word_cues");
        }
        String sha256 = resolved.getString("sha256");
        long bytes = resolved.getLong("bytes");
        AudioCache.validateMetadata(cacheKey, sha256, bytes);
        entries.put(cacheKey, new CacheEntry(payload, sha256, bytes, owner));
        // Pruning by ExpiryFilter runs on every registration.
        entries.entrySet().removeIf(new ExpiryFilter());
        boolean cached = audioCache.verifyCached(cacheKey, sha256, bytes);
        // Inline audio is dropped; the src path uses the prefix openAudio accepts.
        resolved.remove("audio_base64");
        return resolved
                .put("cached", cached)
                .put("download_required", !cached)
                .put("src", "https://appassets.androidplatform.net/poetbook/audio/" + cacheKey + ".mp3");
    }
}
