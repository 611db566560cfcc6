/*
 * Runs one of four jobs chosen by kind, casting target to the type that job needs. Kind 0 drives
 * the offline audio download for an AudioDownloadService. It reads the saved request, asks
 * TrialBillingClient for premium state and per-collection page counts, then walks each requested
 * collection in blocks of eight pages, fetching each page's audio through NarrationLoader and
 * writing counters into the service's shared progress JSON. Kinds 1 to 3 hand off to the update
 * check, a gift callback or a checkout WebView script. The download ends in a finally block that
 * releases the wake lock, clears AudioDownloadService.running and stops the service.
 */
package app.billing;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;

import ir.fenrirel.poetbooks.AudioDownloadService;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the job in run: 0 is the audio download, 1 the update check, 2 the gift callback,
     * and any other value the checkout continue.
     */
    public final int kind;
    /**
     * Object the chosen job acts on; its runtime type must match kind or run throws
     * ClassCastException.
     */
    public final Object target;

    public BackgroundTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AudioDownloadService service = (AudioDownloadService) target;
                PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running with the screen off; it is
                    // acquired per page below and released in finally.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hafez:audio-download");
                    try {
                        SharedPreferences preferences =
                            service.getSharedPreferences("poet_downloads", Context.MODE_PRIVATE);
                        // A missing prefs entry parses to an empty object, which fails later at
                        // getJSONArray("collections") and lands in the pause handler.
                        JSONObject request = new JSONObject(preferences.getString("request", "{}"));
                        // Called before every network step; any exception from it falls through to
                        // the outer catch and marks the download paused.
                        service.checkConditions(request);
                        TrialBillingClient client =
                            new TrialBillingClient(service);
                        JSONObject state =
                            client.request("state", new JSONObject());
                        // Without premium the job stops before any audio request and is recorded
                        // as paused with error subscription_required.
                        if (!state.optBoolean("premium")) throw new IOException("subscription_required");
                        // Maps each catalogue collection name to its page count; a duplicate name
                        // keeps the last count.
                        HashMap<String, Integer> limits =
                            new HashMap<String, Integer>();
                        JSONArray catalogue =
                            state.getJSONArray("catalogue");
                        for (int index = 0; index < catalogue.length(); index++) {
                            JSONObject item =
                                catalogue.getJSONObject(index);
                            limits.put(item.getString("collection"), item.getInt("pages"));
                        }
                        JSONArray collections = request.getJSONArray("collections");
                        int total = 0;
                        // A collection absent from the catalogue gives null, and unboxing it
                        // throws, pausing the job. Example: collections a and b with 20 and 5
                        // pages give a total of 25.
                        for (int index = 0; index < collections.length(); index++) {
                            total += limits.get(collections.getString(index));
                        }
                        // Replaces the shared progress snapshot, so every counter restarts from
                        // zero on each run.
                        service.progress =
                            new JSONObject().put("status", "running").put("total", total).put("done", 0).put("missing", 0).put("bytes", 0).put("reader", request.getString("reader"));
                        service.publishProgress();
                        NarrationLoader narration =
                            new NarrationLoader(service);
                        int completed =
                            0;
                        int missing =
                            0;
                        long bytes =
                            0L;
                        for (int collectionIndex =
                                0; collectionIndex < collections.length(); collectionIndex++) {
                            String collection =
                                collections.getString(collectionIndex);
                            service.checkConditions(request);
                            // The index response is not read; the call is made before the
                            // collection's page blocks are requested.
                            client.request("index", new JSONObject().put("collection", collection));
                            // With 20 pages the block starts are 0, 8 and 16, and the Math.min
                            // bound limits the last block to pages 16 to 19.
                            for (int start =
                                    0; start < limits.get(collection); start += 8) {
                                service.checkConditions(request);
                                client.request("pages", new JSONObject().put("collection", collection).put("start", start).put("count",
                                    8));
                                for (int page =
                                        start; page < Math.min(start + 8, limits.get(collection)); page++) {
                                    service.checkConditions(request);
                                    // Taken with a ten-minute timeout and re-acquired whenever it
                                    // has lapsed, so a long download keeps renewing it page by
                                    // page.
                                    if (!wakeLock.isHeld()) wakeLock.acquire(10 * 60 * 1000L);
                                    JSONObject audioRequest =
                                        new JSONObject().put("mode", "page").put("collection", collection).put("page",
                                        page).put("part", "poem").put("reader", request.getString("reader"));
                                    long started =
                                        SystemClock.elapsedRealtime();
                                    try {
                                        // The last two arguments match the byte budget and
                                        // elapsed-time deadline passed in DeferredTask; here
                                        // 33554432 bytes (32 MiB) and no deadline.
                                        JSONObject audio = narration.downloadAudio(audioRequest,
                                            33554432L, Long.MAX_VALUE);
                                        // A not-ready result is polled up to 32 more times two
                                        // seconds apart, about 64 seconds, before the page fails.
                                        for (int polls =
                                                0; !audio.optBoolean("ready") && polls < 32; polls++) {
                                            Thread.sleep(2000L);
                                            service.checkConditions(request);
                                            audio = narration.downloadAudio(
                                                audioRequest,
                                                33554432L,
                                                Long.MAX_VALUE
                                            );
                                        }
                                        // This error is not reader_unavailable, so the catch below
                                        // rethrows it and the whole download pauses.
                                        if (!audio.optBoolean("ready")) throw new IOException("connection");
                                        bytes += audio.getLong("bytes");
                                        completed++;
                                    } catch (Exception error) {
                                        // A page without this reader is counted as missing; any other error pauses the download.
                                        if (!"reader_unavailable".equals(error.getMessage())) throw error;
                                        missing++;
                                    }
                                    // Progress is refreshed after every page, whether it was
                                    // fetched or counted as missing.
                                    service.progress.put("done", completed).put("missing", missing).put("bytes",
                                        bytes).put("collection", collection).put("message", "\u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a\u200c\u0634\u062f\u0647 \u0628\u0631\u0627\u06cc \u0634\u0646\u06cc\u062f\u0646 \u0622\u0641\u0644\u0627\u06cc\u0646 \u0646\u06af\u0647 \u062f\u0627\u0634\u062a\u0647 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f.");
                                    service.publishProgress();
                                    // Paces pages at least 2.2 seconds apart: a page that took 700
                                    // ms waits a further 1500 ms, and a slower one waits nothing.
                                    long delay =
                                        2200L - (SystemClock.elapsedRealtime() - started);
                                    if (delay > 0) Thread.sleep(delay);
                                }
                            }
                        }
                        // The status is complete only when no page was missing, otherwise partial.
                        service.progress.put("status", missing == 0 ? "complete" : "partial").put("message", missing == 0 ? "\u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0627\u0645\u0644 \u0634\u062f\u061b \u0627\u06cc\u0646 \u06a9\u062a\u0627\u0628\u200c\u0647\u0627 \u0622\u0641\u0644\u0627\u06cc\u0646 \u0622\u0645\u0627\u062f\u0647\u200c\u0627\u0646\u062f." : "\u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u0645\u0648\u062c\u0648\u062f \u062f\u0631\u06cc\u0627\u0641\u062a \u0634\u062f\u0646\u062f\u061b \u0628\u0639\u0636\u06cc \u0635\u0641\u062d\u0647\u200c\u0647\u0627 \u0628\u0627 \u0627\u06cc\u0646 \u06af\u0648\u06cc\u0646\u062f\u0647 \u062e\u0648\u0627\u0646\u0634 \u0646\u062f\u0627\u0631\u0646\u062f.");
                    } catch (Exception error) {
                        try {
                            // A failure before progress was rebuilt is recorded in the snapshot
                            // that onStartCommand loaded. A null exception message is recorded as
                            // "connection".
                            service.progress.put("status", "paused").put("error", error.getMessage() == null ? "connection" : error.getMessage()).put("message", "\u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u06a9\u062b \u0634\u062f\u061b \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u06a9\u0627\u0645\u0644\u200c\u0634\u062f\u0647 \u0628\u0627\u0642\u06cc \u0645\u06cc\u200c\u0645\u0627\u0646\u0646\u062f.");
                        } catch (Exception ignored) {}
                    } finally {
                        // Runs after success and failure alike; its own errors are swallowed so
                        // the cleanup below still runs.
                        try { service.publishProgress(); } catch (Exception ignored) {}
                        if (wakeLock.isHeld()) wakeLock.release();
                        // Cleared after the wake lock is released and before the service leaves
                        // the foreground and stops itself.
                        AudioDownloadService.running.set(false);
                        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        service.stopSelf();
                    }
                return;
            // Kind 1 treats target as an Activity and runs the update check on the current thread.
            case 1:
                Activity host = (Activity) target;
                UpdateChecker.checkForUpdate(host);
                return;
            // Kind 2 always answers the callback with gift_not_available and no grant.
            case 2:
                RequestCallback callback = (RequestCallback) target;
                callback.onResult("gift_not_available", null);
                return;
            // Any other kind calls the page's hafezCheckoutContinue if it is defined; WebView
            // methods must run on its UI thread, so this kind needs to be posted there.
            default:
                CheckoutDialogController controller = (CheckoutDialogController) target;
                controller.webView.evaluateJavascript("window.hafezCheckoutContinue&&window.hafezCheckoutContinue();", null);
        }
    }
}
