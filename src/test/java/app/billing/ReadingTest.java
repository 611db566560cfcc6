/*
 * Tests the reading actions of the bridge against the test server: state, index, page, pages,
 * poem, narrators, fortune, updates and openUpdate. For a free device, page 2 of a collection is
 * locked, and fortunes run out but repeat for the same request_id. Offline, the bridge answers
 * only from copies cached earlier, and only while access allows. A refused session is renewed
 * once, and only a second refusal reaches the page.
 */
package app.billing;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import standin.DeviceStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadingTest extends AppHarness {
    @Test
    public void stateIndexPagePagesPoemAndNarratorsAnswerFromTheServer() throws Exception {
        // A fresh device is not premium, and golestan comes first in the catalogue.
        JSONObject state = call("state", "{}");
        assertFalse(state.getBoolean("premium"));
        assertEquals("golestan", state.getJSONArray("catalogue").getJSONObject(0).getString("collection"));
        JSONObject index = call("index", "{\"collection\":\"bustan\"}");
        assertEquals(4, index.getJSONArray("pages").length());
        assertTrue(index.getJSONArray("pages").getJSONObject(2).getBoolean("locked"));
        JSONObject page = call("page", "{\"collection\":\"golestan\",\"page\":1}");
        assertEquals(4, page.getJSONArray("verses").length());
        assertEquals("subscription_required", errorOf("page", "{\"collection\":\"golestan\",\"page\":2}"));
        // pages with start 0 and count 3 gives page 1 the same verses as the single page call.
        // Page 2 is marked locked inside the list rather than failing the whole call.
        JSONObject pages = call("pages", "{\"collection\":\"golestan\",\"start\":0,\"count\":3}");
        assertEquals(page.getJSONArray("verses").toString(), pages.getJSONArray("pages").getJSONObject(1).getJSONArray("verses").toString());
        assertTrue(pages.getJSONArray("pages").getJSONObject(2).getBoolean("locked"));
        // Looking the poem up by the page's poem_id returns an identical reply.
        assertEquals(page.toString(), call("poem", "{\"poem_id\":" + page.getInt("poem_id") + "}").toString());
        assertEquals("reader_two", call("narrators", "{}").getJSONArray("narrators").getJSONObject(1).getString("reader"));
    }

    @Test
    public void fortunesRepeatPerRequestIdAndFreeOnesRunOut() throws Exception {
        JSONObject first = call("fortune", "{\"request_id\":\"r1\"}");
        // Repeating request id r1 returns the same poem. A fortune without an id leaves 1
        // remaining, r3 then uses it, and r4 is refused once the count reaches 0.
        assertEquals(first.getInt("poem_id"), call("fortune", "{\"request_id\":\"r1\"}").getInt("poem_id"));
        assertEquals(1, call("fortune", "{}").getInt("remaining"));
        call("fortune", "{\"request_id\":\"r3\"}");
        assertEquals("subscription_required", errorOf("fortune", "{\"request_id\":\"r4\"}"));
        assertEquals(0, call("state", "{}").getInt("remaining"));
    }

    @Test
    public void updatesAndOpenUpdate() throws Exception {
        JSONObject updates = call("updates", "{}");
        assertTrue(updates.getBoolean("update_available"));
        assertEquals(9, updates.getInt("version_code"));
        // openUpdate launches an intent aimed at the store package with the product page URL.
        assertTrue(call("openUpdate", "{}").getBoolean("opened"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.farsitel.bazaar", opened.getPackage());
        assertEquals("https://shop.example/product-saadi.html", opened.getDataString());
    }

    @Test
    public void offlineAnswersFromVerifiedCopiesOnly() throws Exception {
        // While paid, golestan page 3 and bustan pages 0 and 1 are fetched so copies exist. The
        // payment is then removed and state refreshed, so the saved entitlement is free again.
        server.paidUntil.put(Entitlements.deviceHash, System.currentTimeMillis() / 1000 + 86400);
        call("page", "{\"collection\":\"golestan\",\"page\":3}");
        call("pages", "{\"collection\":\"bustan\",\"start\":0,\"count\":2}");
        server.paidUntil.remove(Entitlements.deviceHash);
        call("state", "{}");
        DeviceStart.setOnline(false);
        JSONObject state = call("state", "{}");
        assertTrue(state.getBoolean("offline"));
        assertFalse(state.getBoolean("premium"));
        // Offline, the cached bustan page is served and the uncached golestan index gives
        // offline_missing. The cached golestan page 3 is still refused, because access is no
        // longer premium.
        assertEquals("bustan", call("page", "{\"collection\":\"bustan\",\"page\":1}").getString("collection"));
        assertEquals("offline_missing", errorOf("index", "{\"collection\":\"golestan\"}"));
        assertEquals("subscription_required", errorOf("page", "{\"collection\":\"golestan\",\"page\":3}"));
    }

    @Test
    public void aRefusedSessionIsRenewedOnceAndASecondRefusalReachesThePage() throws Exception {
        call("state", "{}");
        // The current session is captured before every session on the server is revoked.
        String before = activity.billing.session.toString();
        server.revokeSessions();
        // The refused call is retried with a new session: it succeeds, and the session value has
        // changed.
        assertEquals("golestan", call("index", "{\"collection\":\"golestan\"}").getString("collection"));
        assertFalse(before.equals(activity.billing.session.toString()));
        // With revocation set to cover all times, the renewed session is refused too, and that
        // second refusal is returned as session_required. The field is reset afterwards for later
        // tests.
        server.revokedSessions = Long.MAX_VALUE;
        assertEquals("session_required", errorOf("index", "{\"collection\":\"bustan\"}"));
        server.revokedSessions = 0;
    }
}
