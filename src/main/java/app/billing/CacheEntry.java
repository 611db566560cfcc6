/*
 * Holds one narration request with its audio's SHA-256, size and owning client. Expiry uses elapsedRealtime, which
 * keeps counting through sleep and ignores wall-clock changes.
 */
package app.billing;

import android.os.SystemClock;

import org.json.JSONObject;

/** Cached response that expires 14 minutes after it is created. */
public final class CacheEntry {
    public final JSONObject payload;
    public final String sha256;
    public final long bytes;
    public final TrialBillingClient owner;
    public final long expiresAt;
    public CacheEntry(JSONObject payload, String sha256, long bytes, TrialBillingClient owner) {
        this.payload = payload;
        this.sha256 = sha256;
        this.bytes = bytes;
        this.owner = owner;
        // Expiry is counted from construction, not from any time the caller holds.
        expiresAt = SystemClock.elapsedRealtime() + 840000L;
    }}
