/*
 * Tests a cache map entry and returns true once its CacheEntry has passed its expiry on the
 * elapsedRealtime clock. An entry at exactly expiresAt still counts as live.
 */
package app.billing;

import android.os.SystemClock;

import java.util.Map;
import java.util.function.Predicate;

public final class ExpiryFilter implements Predicate {

    @Override public boolean test(Object x) {
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) x;
        CacheEntry cached = (CacheEntry) entry.getValue();
        return cached.expiresAt < SystemClock.elapsedRealtime();
    }

}
