/*
 * Tries a request against a primary URL and then against distinct https secondaries, remembering
 * the last endpoint that answered. The volatile preference fields are shared across calls. A
 * success on a secondary moves it to the front for thirty seconds, while a success on the primary
 * clears the preference. An error ends the call unless failover is allowed and the error counts as
 * retryable for the health check's variant.
 */
package app.billing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class EndpointFailover {
    /**
     * Thirty seconds in nanoseconds, compared against System.nanoTime.
     */
    private static final long PRIMARY_RETRY_COOLDOWN_NS = 30000000000L;

    public volatile String preferredUrl = "";
    public volatile long preferredUntil;

    public final Object fetchWithFallback(
        String primaryUrl,
        String[] secondaryUrls,
        boolean failoverEligible,
        EndpointCall action,
        HealthCheck healthCheck) throws Exception {
      ArrayList<String> candidates = new ArrayList<>();
      candidates.add(primaryUrl);
      for (String endpoint : secondaryUrls) {
        // Null, non-https and duplicate secondaries are dropped, while the primary is added
        // without any check.
        if (endpoint != null && endpoint.startsWith("https://") && !candidates.contains(endpoint))
          candidates.add(endpoint);
      }
      // Once a secondary answers, it is tried first until a short cooldown ends.
      long nowForPreference = System.nanoTime();
      // remove returns false when the preferred URL is not among the candidates, so a stale
      // preference is ignored.
      if (nowForPreference < preferredUntil && candidates.remove(preferredUrl))
        candidates.add(0, preferredUrl);
      Exception last = null;
      for (String endpoint : candidates) {
        try {
          Object result = action.fetchFrom(endpoint);
          preferredUrl = endpoint;
          // Never let a secondary endpoint suppress future primary attempts
          // indefinitely; return to the canonical primary after the cooldown.
          preferredUntil = endpoint.equals(primaryUrl) ? 0
              : System.nanoTime() + PRIMARY_RETRY_COOLDOWN_NS;
          return result;
        } catch (Exception error) {
          last = error;
          if (!failoverEligible) throw error;
          boolean retryable;
          switch (healthCheck.variant) {
            case 0:
            case 1:
            case 3:
              // Variants 0, 1 and 3 retry only on I/O errors. Other variants also retry
              // EntitlementException reasons that mean the connection or a provider was
              // unavailable.
              retryable = error instanceof IOException;
              break;
            default:
              if (error instanceof EntitlementException) {
                retryable = Arrays.asList("connection", "server_error", "bazaar_unavailable",
                    "myket_unavailable", "provider_unavailable", "snapppay_unavailable")
                    .contains(((EntitlementException) error).reason);
              } else {
                retryable = error instanceof IOException;
              }
              break;
          }
          if (!retryable) throw error;
        }
      }
      // When the last candidate fails with a retryable error, that final error is rethrown.
      throw last == null ? new IOException("No regional endpoint") : last;
    }
  }
