/*
 * Holds one cached JSON reply with its key and owning client. Expiry uses elapsedRealtime, which
 * keeps counting through sleep and ignores wall-clock changes.
 */
package app.billing;

import android.os.SystemClock;

import org.json.JSONObject;

/** Cached response that expires 14 minutes after it is created. */
public final class CacheEntry {
    public final JSONObject payload;
    public final String key;
    public final long storedAt;
    public final TrialBillingClient owner;
    public final long expiresAt;
    public CacheEntry(JSONObject payload, String key, long storedAt, TrialBillingClient owner) {
        this.payload = payload;
        this.key = key;
        this.storedAt = storedAt;
        this.owner = owner;
        // Expiry is counted from construction, not from the storedAt value the caller passes in.
        expiresAt = SystemClock.elapsedRealtime() + 840000L;
    }}
