/*
 * Checks the rules around signed server data: the grant restored at launch, stored grants across
 * restarts and boot counts, the per-kind limits in verifyAndParseGrant, identity checks on session
 * replies, endpoint failover, and offline copies tied to their resource and clock. Payloads are
 * signed with server.sign, so a refusal the tests expect comes from the payload's rules unless the
 * signature itself is altered.
 */
package app.billing;

import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

import standin.DeviceStart;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class EntitlementTest extends AppHarness {
    /**
     * Seconds since the epoch, the unit of started_at, expires_at and server_time.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void awaitGrant() throws Exception {
        assertTrue(DeviceStart.await(() -> Entitlements.grant != null, 10000));
    }

    /**
     * Builds a grant for this package and device with nonce n1; callers change one field at a time
     * to see which change is refused.
     */
    private JSONObject grant(String kind, long started, long expires, long serverTime) throws Exception {
        return new JSONObject().put("package", activity.getPackageName()).put("device_id", Entitlements.deviceHash)
                .put("nonce", "n1").put("kind", kind).put("status", "active")
                .put("started_at", started).put("expires_at", expires).put("server_time", serverTime);
    }

    /**
     * The payload is properly signed, so a SignatureException here can only come from the grant's
     * own rules.
     */
    private void assertRefused(JSONObject payload) throws Exception {
        try {
            Entitlements.verifyAndParseGrant("n1", server.sign(payload));
            fail("accepted " + payload);
        } catch (SignatureException expected) {
            // refused
        }
    }

    @Test
    public void launchRestoresAVerifiedTrialWithoutAccessAndThePollerSyncsAgain() throws Exception {
        awaitGrant();
        assertEquals("trial", Entitlements.getEntitlementKind());
        assertFalse(Entitlements.hasActiveAccess());
        assertFalse(call("accountInfo", "{}").getBoolean("logged_in"));
        long checked = Entitlements.checkedElapsed;
        // Moving the main looper on by 31 s must change checkedElapsed, so a sync runs within that
        // span after launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(DeviceStart.await(() -> Entitlements.checkedElapsed != checked, 10000));
    }

    @Test
    public void aStoredGrantIsKeptOnlyInTheSameBootAndWhenItsSignatureHolds() throws Exception {
        awaitGrant();
        // Boot count 3 is set before the grant is fetched and stored as signed_grant, so the
        // stored copy belongs to that boot.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        Entitlements.requestEndpoint("/v1/trial/restore", null, null);
        String stored = Entitlements.prefs().getString("signed_grant", "");
        restart();
        assertEquals("trial", Entitlements.grant.getString("kind"));
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        restart();
        // Under boot count 4 the stored grant is dropped.
        assertNull(Entitlements.grant);
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        JSONObject tampered = new JSONObject(stored);
        // The stored payload is kept, but its signature is swapped for one over another object;
        // restoring it must fail even under the original boot count.
        tampered.put("signature", server.sign(new JSONObject().put("other", 1)).getString("signature"));
        Entitlements.prefs().edit().putString("signed_grant", tampered.toString()).apply();
        restart();
        assertNull(Entitlements.grant);
    }

    private void restart() {
        Entitlements.appContext = null;
        Entitlements.grant = null;
        // Only appContext and grant are cleared, and syncStarted is set, so the grant seen after
        // init is the one read back from preferences.
        Entitlements.syncStarted = true;
        Entitlements.init(activity);
    }

    @Test
    public void grantRulesPerKind() throws Exception {
        long now = now();
        assertEquals("trial", Entitlements.verifyAndParseGrant("n1", server.sign(grant("trial", now, now, now))).getString("kind"));
        // A trial must expire the moment it starts; an expiry 60 s later is refused.
        assertRefused(grant("trial", now, now + 60, now));
        JSONObject subscription = grant("subscription", now, now + 30 * 86400, now).put("verified_until", now + 60).put("period_days", 30).put("sku", "02");
        assertEquals("subscription", Entitlements.verifyAndParseGrant("n1", server.sign(subscription)).getString("kind"));
        // The same subscription under sku 01 instead of 02 is refused.
        assertRefused(new JSONObject(subscription.toString()).put("sku", "01"));
        // verified_until 600 s ahead is refused, while the 60 s above is accepted.
        assertRefused(new JSONObject(subscription.toString()).put("verified_until", now + 600));
        JSONObject gift = grant("gift", now, now + 30 * 86400, now).put("period_days", 30).put("verified_until", now + 60);
        assertEquals("gift", Entitlements.verifyAndParseGrant("n1", server.sign(gift)).getString("kind"));
        // With period_days 30, an expiry 31 days out is refused.
        assertRefused(new JSONObject(gift.toString()).put("expires_at", now + 31 * 86400));
        JSONObject owner = grant("owner", now, 0, now).put("version", 3).put("unlimited", true).put("period_days", 0).put("verified_until", 0);
        assertEquals("owner", Entitlements.verifyAndParseGrant("n1", server.sign(owner)).getString("kind"));
        // An owner grant must carry version 3; version 2 is refused.
        assertRefused(new JSONObject(owner.toString()).put("version", 2));
        assertRefused(grant("lifetime", now, now, now));
        // A grant for another device_id, or for a nonce other than the one expected, is refused.
        assertRefused(grant("trial", now, now, now).put("device_id", "0".repeat(64)));
        assertRefused(grant("trial", now, now, now).put("nonce", "n2"));
        JSONObject forged = server.sign(grant("trial", now, now, now));
        // The signature of one grant is paired with another grant's payload. The refusal with
        // "Invalid grant" shows that the signature is checked against the payload string itself.
        forged.put("payload", server.sign(grant("trial", now - 1, now - 1, now)).getString("payload"));
        try {
            Entitlements.verifyAndParseGrant("n1", forged);
            fail("a payload under another payload's signature was accepted");
        } catch (SignatureException expected) {
            assertEquals("Invalid grant", expected.getMessage());
        }
    }

    @Test
    public void sessionRepliesMustEchoThisCallsIdentity() throws Exception {
        String[] answer = new String[1];
        // A local HTTPS server answers every request with answer[0], using the same TLS setup as
        // the test server so the client accepts the connection.
        HttpsServer fake = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.setHttpsConfigurator(new HttpsConfigurator(StandInServer.tls()));
        fake.createContext("/", exchange -> {
            try {
                exchange.getRequestBody().readAllBytes();
                byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Throwable error) {
                error.printStackTrace();
            }
            exchange.close();
        });
        fake.start();
        try {
            String base = "https://localhost:" + fake.getAddress().getPort();
            long now = now();
            JSONObject session = new JSONObject().put("package", "com.example.poetapp").put("device_id", Entitlements.deviceHash)
                    .put("nonce", "not-this-call").put("kind", "poet_session").put("server_time", now).put("expires_at", now + 900);
            // Both replies carry a nonce this call never sent, and the second also names another
            // device, so each must fail with identity.
            for (JSONObject wrong : new JSONObject[]{session, new JSONObject(session.toString()).put("device_id", "f".repeat(64))}) {
                answer[0] = server.sign(wrong).toString();
                try {
                    new ApiCall(activity.billing, "session", null).fetchFrom(base);
                    fail("accepted " + wrong);
                } catch (SecurityException expected) {
                    assertEquals("identity", expected.getMessage());
                }
            }
            // This reply also has the wrong nonce, yet fails with signature, so the signature is
            // checked before the identity.
            answer[0] = server.sign(session).put("signature", server.sign(new JSONObject()).getString("signature")).toString();
            try {
                new ApiCall(activity.billing, "session", null).fetchFrom(base);
                fail("accepted a bad signature");
            } catch (SecurityException expected) {
                assertEquals("signature", expected.getMessage());
            }
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void failoverTriesTheNextEndpointAndPrefersItDuringTheCooldown() throws Exception {
        EndpointFailover router = new EndpointFailover();
        StringBuilder tried = new StringBuilder();
        EndpointCall primaryDown = url -> {
            tried.append(url).append(' ');
            if (url.contains("primary")) throw new IOException("down");
            return url;
        };
        String[] backups = {"https://backup", "http://plain"};
        // The primary throws and the backup answers, so the backup's result is returned.
        assertEquals("https://backup", router.fetchWithFallback("https://primary", backups, true, primaryDown, new HealthCheck(0)));
        tried.setLength(0);
        router.fetchWithFallback("https://primary", backups, true, primaryDown, new HealthCheck(0));
        // Right after that success only the backup is tried, because it is preferred during the
        // cooldown.
        assertEquals("https://backup ", tried.toString());
        // Clearing preferredUntil ends the cooldown, so the primary is tried first again.
        router.preferredUntil = 0;
        tried.setLength(0);
        router.fetchWithFallback("https://primary", backups, true, primaryDown, new HealthCheck(0));
        assertEquals("https://primary https://backup ", tried.toString());
        router.preferredUntil = 0;
        try {
            // A call not eligible for failover rethrows the primary's IOException without trying a
            // backup.
            router.fetchWithFallback("https://primary", backups, false, primaryDown, new HealthCheck(0));
            fail("a call not eligible for failover fell over");
        } catch (IOException expected) {
            assertEquals("down", expected.getMessage());
        }
        EndpointCall refused = url -> {
            throw new EntitlementException(url.contains("primary") ? "connection" : "otp_invalid");
        };
        try {
            // With either HealthCheck value, the primary's connection refusal moves on to the
            // backup, and the backup's otp_invalid reaches the caller.
            router.fetchWithFallback("https://primary", backups, true, refused, new HealthCheck(4));
            fail();
        } catch (EntitlementException expected) {
            assertEquals("otp_invalid", expected.reason);
        }
        try {
            router.fetchWithFallback("https://primary", backups, true, refused, new HealthCheck(0));
            fail();
        } catch (EntitlementException expected) {
            assertEquals("otp_invalid", expected.reason);
        }
    }

    @Test
    public void offlineCopiesAreBoundToTheirResourceAndTheEntitlementClock() throws Exception {
        OfflineLibrary library = activity.billing.fallback;
        long now = now();
        JSONObject value = new JSONObject().put("collection", "golestan").put("page", 3).put("verses", new org.json.JSONArray());
        JSONObject payload = new JSONObject().put("kind", "poet_offline_v1").put("package", "com.example.versereader")
                .put("device_id", Entitlements.deviceHash).put("resource", "page|golestan|3").put("nonce", "n1")
                .put("server_time", now).put("expires_at", now + 3600).put("premium", true).put("value", value);
        JSONObject params = new JSONObject().put("collection", "golestan").put("page", 3);
        try {
            // The signed resource is page|golestan|3, so storing it for page 4 is refused with
            // offline_identity.
            library.storeResponse("page", new JSONObject().put("collection", "golestan").put("page", 4), server.sign(payload), "n1");
            fail("stored under another resource");
        } catch (SecurityException expected) {
            assertEquals("offline_identity", expected.getMessage());
        }
        library.storeResponse("page", params, server.sign(payload), "n1");
        // With the device offline, resolve has to serve the cached copy.
        DeviceStart.setOnline(false);
        assertEquals(3, library.resolve("page", params).getInt("page"));
        android.content.SharedPreferences clock = activity.getSharedPreferences("hafez_offline_clock", 0);
        // After a reboot the wall clock is used, and one set back over a minute is not trusted.
        clock.edit().putInt("boot", 99).putLong("wall_ms", System.currentTimeMillis() + 120_000).apply();
        // Boot 99 is taken as a reboot, and the stored wall time is 2 minutes ahead of now.
        assertFalse(library.isEntitled(library.readCached("page|golestan|3")));
        clock.edit().putLong("wall_ms", System.currentTimeMillis()).apply();
        // With the stored wall time equal to now, the copy counts as entitled again.
        assertTrue(library.isEntitled(library.readCached("page|golestan|3")));
        // Setting revoked_at to now makes resolve refuse the premium copy with
        // subscription_required.
        clock.edit().putLong("revoked_at", now).apply();
        try {
            library.resolve("page", params);
            fail("a revoked premium copy was served");
        } catch (IOException expected) {
            assertEquals("subscription_required", expected.getMessage());
        }
    }
}
