/*
 * Runs one of four deferred jobs chosen by kind, with target and payload cast to the types that
 * job needs. Kind 0 prefetches the first pages of the default collection's audio, sized by the
 * saved bandwidth figure and network metering, and clears DownloadFlags.downloading when done.
 * Kind 1 launches a purchase PendingIntent, kind 2 passes a billing result JSON to the page's
 * HafezApp.onBilling, and any other kind reads a provider's billing info and posts it back as a
 * kind 2 task on the main handler.
 */
package app.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.webkit.WebView;

import ir.fenrirel.poetbooks.MainActivity;

import org.json.JSONObject;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DeferredTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Context context = (Context) target;
                String reader = (String) payload;
                try {
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    SharedPreferences bandwidth = context.getSharedPreferences("poet_downloads", Context.MODE_PRIVATE);
                    long observedKbps = bandwidth.getLong("observed_kbps", 0L);
                    // A missing ConnectivityManager is treated as a metered network.
                    boolean metered = manager == null || manager.isActiveNetworkMetered();
                    long byteBudget = 512L * 1024L;
                    // Tiers: 1 to 255 kbps prefetches nothing; 2000 or more on an unmetered
                    // network gets 3 pages and 1.5 MiB; 768 or more gets 2 pages and 768 KiB;
                    // anything else, including no measurement (0), gets 1 page and 512 KiB.
                    // Example: 1000 kbps on metered data gives 2 pages.
                    int targetPages = 1;
                    if (observedKbps > 0 && observedKbps < 256) targetPages = 0;
                    else if (observedKbps >= 2000 && !metered) { targetPages = 3; byteBudget = 1536L * 1024L; }
                    else if (observedKbps >= 768) { targetPages = 2; byteBudget = 768L * 1024L; }
                    // The prefetch stops after eight seconds.
                    long deadlineElapsed = SystemClock.elapsedRealtime() + 8_000L;
                    NarrationLoader loader = new NarrationLoader(context);
                    for (int page = 0; page < targetPages && SystemClock.elapsedRealtime() < deadlineElapsed; page++) {
                        // The author config is reloaded for every page.
                        JSONObject audioRequest = new JSONObject()
                            .put("mode", "page")
                            .put("collection", PurchaseHelper.loadAuthorConfig(context).getString("default_collection"))
                            .put("page", page).put("part", "poem").put("reader", reader);
                        JSONObject asset = loader.downloadAudio(audioRequest, byteBudget, deadlineElapsed);
                        // Polls only while another two-second wait would still end before the
                        // deadline.
                        while (!asset.optBoolean("ready") && SystemClock.elapsedRealtime() + 2_000 < deadlineElapsed) {
                            Thread.sleep(2_000);
                            asset = loader.downloadAudio(audioRequest, byteBudget, deadlineElapsed);
                        }
                        // The first page that is not ready ends the prefetch, so later pages are
                        // skipped.
                        if (!asset.optBoolean("ready")) break;
                        // Each page's bytes are deducted, so the budget covers all prefetched
                        // pages together.
                        byteBudget -= asset.optLong("bytes");
                    }
                } catch (Exception ignored) {
                } finally {
                    // Cleared whether the prefetch finished, stopped early or threw.
                    DownloadFlags.downloading.set(false);
                }
                break;
            case 1:
                BillingClient billingClient = (BillingClient) target;
                PendingIntent launchIntent = (PendingIntent) payload;
                if (!billingClient.closed) {
                    // A launch failure clears pending and shows a message instead of propagating.
                    try { billingClient.launchIntent(launchIntent); } catch (Exception error) { billingClient.pending = false; billingClient.showMessage("\u0635\u0641\u062d\u0647\u0654 \u067e\u0631\u062f\u0627\u062e\u062a \u0628\u0627\u0632 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646."); }
                }
                break;
            case 2:
                MainActivity activity = (MainActivity) target;
                JSONObject result = (JSONObject) payload;
                // A destroyed activity or a missing WebView drops the result without notice.
                if (!activity.destroyed) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        // The JSON text is inserted as an object literal, and the call runs only
                        // if HafezApp is defined on the page.
                        webView.evaluateJavascript("window.HafezApp&&window.HafezApp.onBilling(" + result.toString() + ")", null);
                    }
                }
                break;
            default:
                MainActivity source = (MainActivity) target;
                String provider = (String) payload;
                // With no client for this provider, nothing is posted.
                BillingClient client = source.clients.get(provider);
                if (client != null) {
                    // The result reaches the WebView through a new kind 2 task on mainHandler.
                    JSONObject purchase = client.billingInfo();
                    source.mainHandler.post(new DeferredTask(source, purchase, 2));
                }
        }
    }
}
