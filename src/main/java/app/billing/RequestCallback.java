/*
 * Delivers the outcome of a server request, started for a bridge request, back to the page under
 * the original request id. Most modes do the same thing: they send the result when it is non-null
 * and otherwise send the error code. Mode 8 instead starts the store client's restore after a
 * successful account restore. Mode 10 wraps app content with the seen notice ids and an estimated
 * server time, then schedules an update check.
 */
package app.billing;

import android.os.SystemClock;

import ir.fenrirel.poetbooks.MainActivity;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Forwards server results for a bridge request back to the web page. */
public final class RequestCallback implements ResultCallback {
    public final JsBridge target;
    public final String requestId;
    /**
     * Selects the handler in onResult. Values 0 to 7 match the ActionTask callers, 9 is the
     * subscription visit and 10 is app content. Any other value, such as the 11 that JsBridge
     * uses, handles support requests.
     */
    public final int mode;

    public RequestCallback(JsBridge target, String requestId, int mode) { this.mode = mode; this.target = target; this.requestId = requestId; }
    @Override public void onResult(String error, JSONObject result) {
        switch (mode) {
            case 0: dispatchRestoreResult(target, requestId, error, result); break;
            case 1: dispatchPurchaseResult(target, requestId, error, result); break;
            case 2: dispatchGiftResult(target, requestId, error, result); break;
            case 3: dispatchEnsureResult(target, requestId, error, result); break;
            case 4: dispatchRecoveryResult(target, requestId, error, result); break;
            case 5: dispatchContactResult(target, requestId, error, result); break;
            case 6: dispatchOtpStartResult(target, requestId, error, result); break;
            case 7: dispatchOtpVerifyResult(target, requestId, error, result); break;
            case 8: startStoreRestore(target, requestId, error, result); break;
            case 9: dispatchResult(target, requestId, error, result); break;
            case 10: completeAppContent(target, requestId, error, result); break;
            default: dispatchSupportResult(target, requestId, error, result); }
    }

    private static void dispatchSupportResult(JsBridge target, String requestId, String error, JSONObject result) {
        MainActivity activity = target.activity;
        // The error is forwarded only when result is null, so a non-null result always wins even
        // if an error string is also present.
        MainActivity.dispatchToWeb(activity, requestId, result, result != null ? null : error);
    }
    private static void completeAppContent(JsBridge target, String requestId, String error, JSONObject result) { MainActivity activity = target.activity;
    // A null result falls back to ContentStore.getContent(), so the page still gets content when
    // the fetch fails. The seen ids come from the popup_seen preference set.
    try { JSONObject shown = new JSONObject().put("content", result == null ? ContentStore.getContent() : result); shown.put("seen", new JSONArray(ContentStore.getPrefs().getStringSet("popup_seen", Collections.<String>emptySet())));
    long serverTime;
    // Reading serverTime and localStart under the UpdateChecker class lock keeps both values from
    // the same sync. For example, serverTime 1000 s, localStart 50000 ms and elapsedRealtime 65000
    // ms give 1000 + 15 = 1015.
    synchronized (UpdateChecker.class) {
        // Server time advanced by the elapsed time since the last sync, else the device clock.
        serverTime = UpdateChecker.localStart > 0L ? UpdateChecker.serverTime + (SystemClock.elapsedRealtime() - UpdateChecker.localStart) / 1000L
                : System.currentTimeMillis() / 1000L;
    }
    shown.put("server_time", serverTime);
    // The update check is posted only after the content reply has been sent. Any failure while
    // building the reply reports connection instead and skips the check.
    MainActivity.dispatchToWeb(activity, requestId, shown, null); activity.mainHandler.post(new PurchaseFlow(target, 3)); } catch (Exception skipped) { MainActivity.dispatchToWeb(activity, requestId, null, "connection"); } }

    private static void startStoreRestore(JsBridge target, String provider, String error, JSONObject result) { MainActivity activity = target.activity;
    // On failure, the readable text from PurchaseHelper.errorMessage is posted with the provider
    // as the message target. On success, the store client is kept in activity.storeClient before
    // start is called.
    if (result == null) MainActivity.postStoreMessage(activity, provider, PurchaseHelper.errorMessage(error));
    else (activity.storeClient = MainActivity.createRestoreClient(activity, provider)).start(); }
    private static void dispatchOtpVerifyResult(JsBridge target, String requestId, String error, JSONObject result) {
        MainActivity activity = target.activity;
        MainActivity.dispatchToWeb(activity, requestId, result, result != null ? null : error);
    }
    private static void dispatchOtpStartResult(JsBridge target, String requestId, String error, JSONObject result) {
        MainActivity activity = target.activity;
        MainActivity.dispatchToWeb(activity, requestId, result, result != null ? null : error);
    }
    private static void dispatchContactResult(JsBridge target, String requestId, String error, JSONObject result) {
        MainActivity activity = target.activity;
        MainActivity.dispatchToWeb(activity, requestId, result, result != null ? null : error);
    }
    private static void dispatchRecoveryResult(JsBridge target, String requestId, String error, JSONObject result) {
        MainActivity activity = target.activity;
        MainActivity.dispatchToWeb(activity, requestId, result, result != null ? null : error);
    }
    private static void dispatchEnsureResult(JsBridge target, String requestId, String error, JSONObject result) {
        MainActivity activity = target.activity;
        MainActivity.dispatchToWeb(activity, requestId, result, result != null ? null : error);
    }
    private static void dispatchGiftResult(JsBridge target, String requestId, String error, JSONObject result) {
        MainActivity activity = target.activity;
        MainActivity.dispatchToWeb(activity, requestId, result, result != null ? null : error);
    }
    private static void dispatchPurchaseResult(JsBridge target, String requestId, String error, JSONObject result) {
        MainActivity activity = target.activity;
        MainActivity.dispatchToWeb(activity, requestId, result, result != null ? null : error);
    }
    private static void dispatchRestoreResult(JsBridge target, String requestId, String error, JSONObject result) {
        MainActivity activity = target.activity;
        MainActivity.dispatchToWeb(activity, requestId, result, result != null ? null : error);
    }
    private static void dispatchResult(JsBridge target, String requestId, String error, JSONObject result) {
        MainActivity activity = target.activity;
        MainActivity.dispatchToWeb(activity, requestId, result, result != null ? null : error);
    }
}
