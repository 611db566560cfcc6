/*
 * Tests a cache map entry and returns true once its CacheEntry has passed its expiry on the
 * elapsedRealtime clock. An entry at exactly expiresAt still counts as live.
 */
package app.billing;

import android.os.SystemClock;

import java.util.Map;
import java.util.function.Predicate;

public final class ExpiryFilter implements Predicate<Map.Entry<?, CacheEntry>> {

    @Override public boolean test(Map.Entry<?, CacheEntry> entry) {
        return entry.getValue().expiresAt < SystemClock.elapsedRealtime();
    }

}
