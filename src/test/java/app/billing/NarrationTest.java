/*
 * Tests narration audio. prepareNarration returns a cache key and a source URL under
 * /poetbook/audio/. Fetching that URL streams the audio into files/narration, and the bytes match
 * the announced length and SHA-256; later fetches are served from that file while offline, for a
 * limited time. warmupAudio prefetches in the background, guarded by DownloadFlags.downloading.
 * startAudioDownload runs AudioDownloadService, whose stored progress JSON (status, error, done,
 * missing, total) is read through loadProgress and the audioDownloadState action.
 */
package app.billing;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebResourceResponse;

import ir.fenrirel.falsaadi.R;
import ir.fenrirel.poetbooks.AudioDownloadService;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;

import standin.DeviceStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NarrationTest extends AppHarness {
    /**
     * This is a request for page 0 of golestan with reader_one; other tests derive variants by
     * replacing the collection, page or reader text.
     */
    private static final String GOLESTAN_0 = "{\"mode\":\"page\",\"collection\":\"golestan\",\"page\":0,\"part\":\"poem\",\"reader\":\"reader_one\"}";

    /**
     * Polls for up to 30 s until the stored progress has the wanted status and the service's
     * running flag is off, then returns that progress. On timeout, the last progress seen goes
     * into the failure message.
     */
    private JSONObject awaitDownload(String status) throws Exception {
        JSONObject[] progress = new JSONObject[1];
        // progress[0] is assigned inside the lambda, so the last read is still available after
        // await returns.
        if (DeviceStart.await(() -> status.equals((progress[0] = AudioDownloadService.loadProgress(activity)).optString("status"))
                && !AudioDownloadService.running.get(), 30000)) {
            return progress[0];
        }
        throw new AssertionError("download ended as " + progress[0]);
    }

    @Test
    public void preparedNarrationStreamsIntoTheVerifiedCacheAndIsServedFromItAfterwards() throws Exception {
        JSONObject narration = call("prepareNarration", GOLESTAN_0);
        String key = narration.getString("cache_key");
        assertEquals("https://appassets.androidplatform.net/poetbook/audio/" + key + ".mp3", narration.getString("src"));
        assertTrue(narration.getBoolean("download_required"));
        WebResourceResponse audio = DeviceStart.fetch(activity, "/poetbook/audio/" + key + ".mp3");
        assertEquals("audio/mpeg", audio.getMimeType());
        byte[] bytes = audio.getData().readAllBytes();
        // The whole body is read and the stream closed before the cache file is looked for in
        // files/narration.
        audio.getData().close();
        assertEquals(narration.getLong("bytes"), bytes.length);
        // The served bytes must match both the byte count and the hex SHA-256 that the prepare
        // reply announced.
        assertEquals(narration.getString("sha256"), AudioCache.toHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        assertTrue(new File(activity.getFilesDir(), "narration/" + key + ".mp3").isFile());
        // Offline, the cached key is still served with 200, while a key of 64 zeros with nothing
        // cached gets 403.
        DeviceStart.setOnline(false);
        assertEquals(200, DeviceStart.fetch(activity, "/poetbook/audio/" + key + ".mp3").getStatusCode());
        assertEquals(403, DeviceStart.fetch(activity, "/poetbook/audio/" + "0".repeat(64) + ".mp3").getStatusCode());
        // After 15 minutes of main-looper time, the same cached key is refused too.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(15));
        assertEquals(403, DeviceStart.fetch(activity, "/poetbook/audio/" + key + ".mp3").getStatusCode());
        DeviceStart.setOnline(true);
        // A second reader for bustan yields reader_unavailable, and page 2 of golestan yields
        // subscription_required.
        assertEquals("reader_unavailable", errorOf("prepareNarration", GOLESTAN_0.replace("reader_one", "reader_two").replace("golestan", "bustan")));
        assertEquals("subscription_required", errorOf("prepareNarration", GOLESTAN_0.replace("\"page\":0", "\"page\":2")));
    }

    @Test
    public void warmupPrefetchesTheDefaultCollectionOnceAtATime() throws Exception {
        File cache = new File(activity.getFilesDir(), "narration");
        // With the flag already set, warmup replies at once but starts nothing: half a second
        // later the cache directory is still empty.
        DownloadFlags.downloading.set(true);
        assertEquals(0, call("warmupAudio", "{\"reader\":\"reader_one\"}").length());
        Thread.sleep(500);
        assertEquals(0, cache.list().length);
        DownloadFlags.downloading.set(false);
        assertEquals(0, call("warmupAudio", "{\"reader\":\"reader_one\"}").length());
        // Once the flag is cleared, warmup downloads exactly one .mp3 and leaves the flag cleared
        // again.
        DeviceStart.await(() -> !DownloadFlags.downloading.get() && cache.list().length > 0, 10000);
        assertEquals(1, cache.list((dir, name) -> name.endsWith(".mp3")).length);
        assertFalse(DownloadFlags.downloading.get());
    }

    @Test
    public void unpaidDownloadEndsPausedAndABadRequestIsRefused() throws Exception {
        call("startAudioDownload", "{\"collections\":[\"bustan\"],\"reader\":\"reader_one\"}");
        // Without a paid entitlement, a bustan download ends paused with subscription_required.
        assertEquals("subscription_required", awaitDownload("paused").getString("error"));
        // An unknown collection and a collection listed twice are both refused as
        // download_unavailable.
        assertEquals("download_unavailable", errorOf("startAudioDownload", "{\"collections\":[\"divan\"],\"reader\":\"reader_one\"}"));
        assertEquals("download_unavailable", errorOf("startAudioDownload", "{\"collections\":[\"bustan\",\"bustan\"],\"reader\":\"reader_one\"}"));
        // Unparsable progress JSON is written straight into poet_downloads; after another start
        // attempt, the reported status is still paused.
        activity.getSharedPreferences("poet_downloads", Context.MODE_PRIVATE).edit().putString("progress", "{").commit();
        errorOf("startAudioDownload", "{\"collections\":[\"bustan\"],\"reader\":\"reader_one\"}");
        assertEquals("paused", call("audioDownloadState", "{}").getString("status"));
    }

    @Test
    public void paidDownloadShowsItsProgressAndCompletesWithItsCounts() throws Exception {
        // Paying for one day on the server for this device's hash lets the download run.
        server.paidUntil.put(Entitlements.deviceHash, System.currentTimeMillis() / 1000 + 86400);
        call("startAudioDownload", "{\"collections\":[\"bustan\"],\"reader\":\"reader_one\"}");
        DeviceStart.await(() -> "running".equals(AudioDownloadService.loadProgress(activity).optString("status")), 10000);
        assertEquals(4, call("audioDownloadState", "{}").getInt("total"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the download runs, notification 5927 uses the ic_hafez icon, and its first action
        // carries the pause title.
        Notification shown = shadowOf(manager).getNotification(5927);
        assertEquals(R.drawable.ic_hafez, shown.getSmallIcon().getResId());
        assertEquals("مکث", shown.actions[0].title.toString());
        // On completion, all four files are done and none are missing.
        JSONObject done = awaitDownload("complete");
        assertEquals(4, done.getInt("done"));
        assertEquals(0, done.getInt("missing"));
        assertEquals(4, done.getInt("total"));
    }

    @Test
    public void pausingARunningDownloadStopsIt() throws Exception {
        server.paidUntil.put(Entitlements.deviceHash, System.currentTimeMillis() / 1000 + 86400);
        call("startAudioDownload", "{\"collections\":[\"golestan\"],\"reader\":\"reader_one\"}");
        // The pause is sent once the service is running, and the download ends paused with
        // download_paused.
        DeviceStart.await(() -> AudioDownloadService.running.get(), 10000);
        call("pauseAudioDownload", "{}");
        assertEquals("download_paused", awaitDownload("paused").getString("error"));
    }
}
