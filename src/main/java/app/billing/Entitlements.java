/*
 * Loads a bundled config from assets, derives a per-device hash and restores a signed access grant
 * from shared preferences, then starts a one-time background sync and a main-thread poller. Grants
 * are Ed25519-signed JSON checked against the config's public key, this package name and the
 * device hash, then validated per tier. Time checks use a server-time estimate anchored to
 * elapsedRealtime and the boot count, so a reboot or a missing anchor makes non-owner access fail.
 * Network work runs on one single-thread executor and listeners run on the main looper. init must
 * run first, since most methods read appContext, trialConfig or prefs().
 */
package app.billing;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Signed, device-wide access tiers for Hafez. */
public abstract class Entitlements {
    /**
     * Values of a grant's kind field; trial is also what getEntitlementKind reports when no grant
     * is loaded.
     */
    public static final String TIER_TRIAL = "trial";

    public static final String TIER_SUBSCRIPTION = "subscription";

    public static final String TIER_GIFT = "gift";

    public static final String TIER_OWNER = "owner";

    /**
     * Copy-on-write, so notifyListeners can iterate while other threads add or remove listeners.
     */
    public static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * One thread, so billing tasks, account requests and the trial restore run one at a time in
     * submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final EndpointFailover client = new EndpointFailover();

    /**
     * Set once by init; being non-null is what turns later init calls into no-ops.
     */
    public static Context appContext;

    public static JSONObject trialConfig;

    /**
     * Decoded payload of the verified grant, not the signed envelope; null means there is no
     * usable grant.
     */
    public static JSONObject grant;

    /**
     * Lower-case hex SHA-256 of package name and ANDROID_ID, 64 characters after init succeeds;
     * while empty, startSyncIfReady does nothing.
     */
    public static String deviceHash = "";

    /**
     * elapsedRealtime in milliseconds that pairs with the grant's server_time; -1 means no anchor.
     */
    public static long anchorElapsed = -1;

    /**
     * Restored from checked_elapsed together with the grant; -1 when unknown.
     */
    public static volatile long checkedElapsed = -1;

    /**
     * Boot count recorded with the anchor; elapsedRealtime restarts on reboot, so the anchor holds
     * only while this equals BOOT_COUNT.
     */
    public static int anchorBoot = -1;

    /**
     * Once set, startSyncIfReady returns early, so the trial restore task is not queued again.
     */
    public static volatile boolean syncStarted;

    public static volatile boolean disabled;

    public static synchronized void init(ContextWrapper context) {
        // Only the first call does any work.
        if (appContext != null) {
      return;
    }
        appContext = context.getApplicationContext();
        // Falls back to the wrapper itself when it has no application context.
        if (appContext == null) {
      appContext = context;
    }
        // Any failure below (missing asset, bad JSON, no ANDROID_ID, bad signature, failed tier
        // checks) drops the grant and is only logged; startSyncIfReady still runs but returns
        // early if config or hash was not set.
        try {
            trialConfig = new JSONObject(readTrialConfig(context));
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.isEmpty()) {
        throw new SecurityException("Device identifier unavailable");
      }
            // Binds grants to this app on this device, since verifyGrant requires device_id to
            // equal this value; masking with 255 keeps each byte in 0..255, so all 32 bytes become
            // exactly two hex digits each.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder();
            for (byte b : digest) {
        hash.append(String.format(Locale.ROOT, "%02x", b & 255));
      }
            deviceHash = hash.toString();
            String stored = prefs().getString("signed_grant", "");
            long anchor = prefs().getLong("anchor_elapsed", -1);
            // A missing anchor_boot reads as -3, which fails the boot >= 0 check below.
            int boot = prefs().getInt("anchor_boot", -3);
            if (!stored.isEmpty()) {
                // A null nonce means a stored grant skips the nonce match that a fresh response
                // must pass.
                JSONObject restored = verifyAndParseGrant(null, new JSONObject(stored));
                // Owner grants are restored whatever the clock state; any other grant only if the
                // stored boot count equals the current BOOT_COUNT and the anchor is not ahead of
                // elapsedRealtime, i.e. no reboot since it was saved.
                if (TIER_OWNER.equals(restored.optString("kind"))
                        || (boot >= 0 && boot == Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -2)
                                && anchor >= 0 && anchor <= SystemClock.elapsedRealtime())) {
                    grant = restored;
                    anchorElapsed = anchor;
                    anchorBoot = boot;
                    checkedElapsed = prefs().getLong("checked_elapsed", -1);
                }
            }
        } catch (Exception e) {
            grant = null;
            Log.w("HafezAccess", "Restore failed: " + e.getClass().getSimpleName());
        }
        startSyncIfReady();
        // The first poll runs one second later on the main looper.
        mainHandler.postDelayed(new EntitlementPoller(), 1000);
  }

  public static synchronized boolean hasActiveAccess() {
        // Owner-unlimited grants pass with no time checks; otherwise the estimated server time in
        // ms must be before expires_at and verified_until, which are in seconds. Example:
        // server_time 1000 s, anchor 5000 ms, elapsed now 65000 ms gives 1,060,000 ms, which
        // passes for expires_at 1100. When currentServerTime returns Long.MAX_VALUE, both
        // comparisons fail.
        return isOwnerUnlimited() || (grant != null && "active".equals(grant.optString("status"))
                && currentServerTime() < grant.optLong("expires_at") * 1000L
                && currentServerTime() < grant.optLong("verified_until", grant.optLong("expires_at")) * 1000L);
    }

    public static synchronized boolean isOwnerUnlimited() {
        return grant != null && TIER_OWNER.equals(grant.optString("kind"))
                && grant.optBoolean("unlimited") && "active".equals(grant.optString("status"));
    }

    public static synchronized String getEntitlementKind() {
        // Reports trial both when there is no grant and when the grant has no kind.
        return grant == null ? TIER_TRIAL : grant.optString("kind", TIER_TRIAL);
    }

    public static boolean hasPhoneSession() {
        // Needs a non-empty phone_session whose phone_expires (wall-clock ms) is still ahead;
        // false before init.
        return appContext != null && prefs().getLong("phone_expires", 0) > System.currentTimeMillis()
                && !prefs().getString("phone_session", "").isEmpty();
    }

    public static boolean hasPhoneHint() {
        return hasPhoneSession() && !prefs().getString("phone_hint", "").isEmpty();
    }

    public static JSONObject getAccountStatus() {
        JSONObject status = new JSONObject();
        try {
            // OTP is always reported as not required and the hint is blank without a session; a
            // failing put is swallowed, leaving the object partly filled.
            status.put("logged_in", hasPhoneSession()).put("otp_required", false)
                    .put("phone_hint", hasPhoneSession() ? prefs().getString("phone_hint", "") : "");
        } catch (Exception ignored) {
        }
        return status;
    }

    public static void requestAccount(String endpoint, JSONObject request, ResultCallback callback) {
        // Only four endpoint suffixes are accepted; any other value is answered at once, on the
        // caller's thread, with invalid_request and a null result.
        if (!Arrays.asList(new String[]{"content", "support/sync", "support/send", "subscription-visit"}).contains(endpoint)) {
      callback.onResult("invalid_request", null);
    } else {
      enqueue("/v1/account/" + endpoint, request, callback);
    }
  }

  public static void sendIntent(ResultCallback callback, String action, JSONObject extra, boolean myket) {
        // Same allow-list pattern for actions; accepted ones run as an EntitlementCheckTask on the
        // shared executor.
        if (!Arrays.asList(new String[]{"intent", "restore-intent", "verify", "restore"}).contains(action)) {
      callback.onResult("invalid_request", null);
    } else {
      executor.execute(new EntitlementCheckTask(callback, action, extra, myket));
    }
  }

  public static void enqueue(String endpoint, JSONObject body, ResultCallback callback) {
    BillingTask task = new BillingTask(endpoint, body, callback);

    executor.execute(task);
  }

  public static void notifyListeners() {
        for (Runnable listener : listeners) {
      // Each listener is posted separately and runs later on the main thread, not inside this
      // call.
      mainHandler.post(listener);
    }
  }

  public static void startSyncIfReady() {
        // Needs init to have set context, config and device hash.
        if (appContext == null || trialConfig == null || deviceHash.isEmpty() || syncStarted) {
      return;
    }
        syncStarted = true;
        notifyListeners();
        executor.execute(new TrialRestoreTask());
  }

  public static JSONObject requestEndpoint(final String path, final JSONObject payload, final Boolean purchase) throws Exception {
        // Throws if the config has no endpoint; fallbacks keep their config order, and none are
        // used when the array is absent.
        final String primary = trialConfig.getString("endpoint");
        JSONArray fallbackArray = trialConfig.optJSONArray("fallback_endpoints");
        int count = fallbackArray == null ? 0 : fallbackArray.length();
        String[] fallbacks = new String[count];
        for (int index = 0; index < count; index++) {
      fallbacks[index] = fallbackArray.getString(index);
    }
        // Example: /v1/account/support/send ends with /send, so role is false and a
        // HealthCheck(2)/HealthCheck(3) call with role true runs before the actual request.
        boolean role = !(path.contains("/otp/") || path.endsWith("/backup/put") || path.endsWith("/message") || path.endsWith("/send"));
        if (!role) {
      client.fetchWithFallback(primary, fallbacks, true, new HealthCheck(2), new HealthCheck(3));
    }
        return (JSONObject) client.fetchWithFallback(primary, fallbacks, role, new ApiCall(path, payload, purchase), new HealthCheck(4));
  }

  public static long currentServerTime() {
        // Locks the class, as the grant and anchor fields are written under that lock by the
        // synchronized methods.
        synchronized (Entitlements.class) {
            // Returns Long.MAX_VALUE when there is no grant, the boot count changed, there is no
            // anchor, or elapsedRealtime is below the anchor; callers treat that as expired.
            if (grant == null || anchorBoot != Settings.Global.getInt(appContext.getContentResolver(),
                    Settings.Global.BOOT_COUNT, -2) || anchorElapsed < 0
                    || SystemClock.elapsedRealtime() < anchorElapsed) {
        return Long.MAX_VALUE;
      }
            // server_time in seconds scaled to ms, plus the time elapsed since the anchor.
            return grant.optLong("server_time") * 1000L + SystemClock.elapsedRealtime() - anchorElapsed;
        }
  }

  public static JSONObject verifyGrant(String digest, JSONObject signed) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        // All three values are URL-safe Base64 without padding or line wraps.
        byte[] payloadBytes = Base64.decode(signed.getString("payload"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        byte[] signatureBytes = Base64.decode(signed.getString("signature"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        byte[] publicKey = Base64.decode(trialConfig.getString("public_key"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The signature is checked over the raw payload bytes before any JSON parsing.
        if (!PurchaseHelper.verifyEd25519Signature(publicKey, payloadBytes, signatureBytes)) {
      throw new SignatureException("Invalid grant");
    }
        JSONObject parsed = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        // The grant must name this package and this device, and, when a digest is given, carry it
        // as nonce.
        if (!appContext.getPackageName().equals(parsed.getString("package")) || !deviceHash.equals(parsed.getString("device_id"))
                || (digest != null && !digest.equals(parsed.getString("nonce")))) {
      throw new SignatureException("Grant identity mismatch");
    }
        return parsed;
  }

  public static JSONObject verifyAndParseGrant(String digest, JSONObject signed) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        JSONObject parsed = verifyGrant(digest, signed);
        // All times are in seconds; getLong/getString throw JSONException when a required field is
        // missing.
        long startedAt = parsed.getLong("started_at");
        long expiresAt = parsed.getLong("expires_at");
        long serverTime = parsed.getLong("server_time");
        long verifiedUntil = parsed.optLong("verified_until", expiresAt);
        String kind = parsed.getString("kind");

        if (TIER_OWNER.equals(kind)) {
            // An owner grant must be version 3, unlimited, active, have zero expires_at,
            // verified_until and period_days, and satisfy 0 <= started_at <= server_time.
            if (parsed.optInt("version") != 3
                    || !parsed.optBoolean("unlimited")
                    || !"active".equals(parsed.optString("status"))
                    || expiresAt != 0
                    || verifiedUntil != 0
                    || parsed.optInt("period_days", -1) != 0
                    || startedAt < 0 || serverTime < startedAt) {
                throw new SignatureException("Invalid owner grant");
            }

            return parsed;
        }

        // For every other tier: 0 <= started_at <= server_time, started_at <= expires_at, and 0 <=
        // verified_until <= expires_at.
        if (startedAt < 0 || expiresAt < startedAt || verifiedUntil < 0
                || verifiedUntil > expiresAt || serverTime < 0 || startedAt > serverTime) {
            throw new SignatureException("Invalid grant times");
        }

        if (TIER_TRIAL.equals(kind)) {
            if (expiresAt - startedAt > 0) {
                throw new SignatureException("Invalid trial duration");
            }

        } else if (TIER_SUBSCRIPTION.equals(kind)) {
            // A subscription needs a window accepted by PurchaseHelper.isValidTimeWindow for its
            // period_days, and sku "02".
            if (!PurchaseHelper.isValidTimeWindow(startedAt, expiresAt, serverTime,
                    verifiedUntil, parsed.optInt("period_days")) || !"02".equals(parsed.optString("sku"))) {
                throw new SignatureException("Invalid subscription");
            }

        } else if (TIER_GIFT.equals(kind)) {
            // A gift needs period_days 30, a length of at most 2,592,000 s (30 days), and
            // verified_until no more than 60 s past server_time.
            if (parsed.optInt("period_days") != 30 || expiresAt - startedAt > 30L * 24 * 60 * 60
                    || verifiedUntil > serverTime + 60) {
                throw new SignatureException("Invalid gift");
            }

        } else {
            throw new SignatureException("Unknown entitlement");
        }

        // If either account field is present, both must be (getLong throws otherwise). The gift
        // must lie inside an account window of at most 316,224,000 s (10 x 366 days).
        if (TIER_GIFT.equals(kind) && (parsed.has("account_started_at") || parsed.has("account_expires_at"))) {
            long accountStartedAt = parsed.getLong("account_started_at");
            long accountExpiresAt = parsed.getLong("account_expires_at");

            if (!PurchaseHelper.isValidTimeWindow(accountStartedAt, accountExpiresAt, serverTime,
                    verifiedUntil, 30) || accountExpiresAt - accountStartedAt > 10L * 366 * 24 * 60 * 60
                    || accountStartedAt > startedAt || startedAt > serverTime
                    || expiresAt > accountExpiresAt || expiresAt < startedAt) {
                throw new SignatureException("Invalid account period");
            }

            // Replaces the gift's own dates with the account window, so later expiry checks use
            // the wider period.
            parsed.put("started_at", accountStartedAt).put("expires_at", accountExpiresAt);
        }

        return parsed;
  }

  public static SharedPreferences prefs() {
    // All persisted state lives in one private preferences file; appContext must already be set.
    return appContext.getSharedPreferences("avajo_entitlement", Context.MODE_PRIVATE);
  }

  public static String readTrialConfig(ContextWrapper context) throws IOException {
        // Reads the whole asset in 2 KB chunks and decodes it as UTF-8; try-with-resources closes
        // both streams.
        try (InputStream input = context.getAssets().open("billing/trial-config.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
            return output.toString("UTF-8");
        }
  }
}
