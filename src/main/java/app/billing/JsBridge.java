/*
 * Receives every request the web page makes, checks it and routes it by action name to the right
 * thread and handler. Every reply goes back through MainActivity.dispatchToWeb with the same
 * request id. Quick local actions reply inline, and UI and account work is posted to the main
 * handler. Blocking I/O runs on the activity's executors, or through Entitlements and ContentStore
 * with a RequestCallback. A malformed envelope is dropped silently, while an unparsable body or an
 * unknown action gets invalid_request.
 */
package app.billing;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import ir.fenrirel.poetbooks.AudioDownloadService;
import ir.fenrirel.poetbooks.MainActivity;

import java.util.Arrays;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/** JavaScript API exposed to the web page. */
public final class JsBridge {
    public final MainActivity activity;
    public JsBridge(MainActivity activity) { this.activity = activity; }

    /**
     * WebView calls this method on its own bridge thread, not the main thread, which is why UI
     * work is posted to mainHandler.
     */
    @JavascriptInterface
    public void request(String requestId, String action, String paramsJson) {
        final Executor executor = activity.ioExecutor;
        final Handler handler = activity.mainHandler;
        // The id must be h followed by 1 to 9 digits: h42 passes, but h and h1234567890 fail. The
        // body may be at most 16384 chars. These failures return with no reply, because a bad id
        // cannot be answered.
        if (requestId == null || !requestId.matches("h[0-9]{1,9}")
                || paramsJson == null || paramsJson.length() > 16 * 1024 || action == null) return;
        JSONObject params;
        try { params = new JSONObject(paramsJson); }
        catch (Exception invalid) { MainActivity.dispatchToWeb(activity, requestId, null, "invalid_request"); return; }

        // Update checks run on the I/O executor, while opening an update, support login and
        // message notifications need the main thread.
        if (action.equals("updates")) { executor.execute(new ActionRunnable(this, requestId, 0)); return; }
        if (action.equals("openUpdate")) { handler.post(new ActionRunnable(this, requestId, 5)); return; }
        if (action.equals("warmupAudio")) {
            String id = params.optString("reader", "default_reader");
            Context appContext = activity.getApplicationContext();
            // A warmup starts only when the reader id is 1 to 60 lowercase letters, digits or
            // underscores, internet is validated, and compareAndSet claims the shared downloading
            // flag. So no second warmup starts while the flag is set.
            if (id != null && id.matches("[a-z_0-9]{1,60}") && OfflineLibrary.hasValidatedInternet(appContext)
                    && DownloadFlags.downloading.compareAndSet(false, true)) {
                // Runs on a low-priority plain thread, and the reply below is sent at once whether
                // or not a warmup started.
                Thread warm = new Thread(new DeferredTask(appContext, id, 0), "poet-small-audio-warmup");
                warm.setPriority(Thread.MIN_PRIORITY); warm.start(); }
            MainActivity.dispatchToWeb(activity, requestId, new JSONObject(), null); return;
        } else if (action.equals("audioDownloadState")) {
            try { MainActivity.dispatchToWeb(activity, requestId, AudioDownloadService.loadProgress(activity), null); }
            catch (Exception e) { MainActivity.dispatchToWeb(activity, requestId, null, "connection"); }
            return;
        } else if (action.equals("startAudioDownload") || action.equals("pauseAudioDownload")) {
            handler.post(new ActionTask(this, action, params, requestId, 2)); return; }
        else if (action.equals("prepareNarration")) { activity.workerPool.execute(new BillingTask(this, requestId, params)); return; }
        else if (action.equals("subscriptionVisit")) {
            Entitlements.requestAccount("subscription-visit", null,
                    new RequestCallback(this, requestId, 9));
            return;
        } else if (action.equals("appContent")) {
            ContentStore.fetchContent(new RequestCallback(this, requestId, 10));
            return;
        } else if (action.equals("noticeSeen")) {
            String noticeKey = params.optString("id");
            // Only a 32-character lowercase hex id is recorded, but the page gets an empty reply
            // either way.
            if (noticeKey.matches("[a-f0-9]{32}")) ContentStore.addToStringSet("popup_seen", noticeKey);
            MainActivity.dispatchToWeb(activity, requestId, new JSONObject(), null);
            return;
        } else if (action.equals("supportRead")) {
            long noticeId = params.optLong("id");
            // optLong yields 0 for a missing or non-numeric id, so only positive ids are stored,
            // for example support:17 for id 17.
            if (noticeId > 0) ContentStore.addToStringSet("notification_seen", "support:" + noticeId);
            MainActivity.dispatchToWeb(activity, requestId, new JSONObject(), null);
            return;
        } else if (action.equals("supportSync") || action.equals("supportSend")) {
            // Both support actions use RequestCallback's default mode, which forwards the result
            // or the error.
            Entitlements.requestAccount((action.equals("supportSync") ? "support/sync" : "support/send"), params, new RequestCallback(this, requestId, 11)); return;
        } else if (action.equals("supportLogin")) { handler.post(new ActionRunnable(this, requestId, 6)); return;
        } else if (action.equals("messageNotifications")) { handler.post(new ActionRunnable(this, requestId, 7)); return; }
        else if (Arrays.asList("info", "purchase", "restore", "gift", "haptic",
                "accountInfo", "contactStart", "otpStart", "otpVerify", "accountRestore",
                "accountLogout", "accountEnsure", "recoveryStart", "accountManage").contains(action)) {
            // Account, payment and haptic actions go to ActionTask mode 0 on the main thread.
            handler.post(new ActionTask(this, action, params, requestId, 0)); return; }
        else if (!Arrays.asList("state", "index", "page", "pages", "poem", "fortune", "narrators").contains(action)) {
            MainActivity.dispatchToWeb(activity, requestId, null, "invalid_request"); return; }
        // Content actions run as ActionTask mode 1 on the I/O executor.
        executor.execute(new ActionTask(this, requestId, action, params));    }

    @JavascriptInterface
    public boolean debugPreview() { return false; }}
