/*
 * Runs blocking work off the main thread and hands the outcome back. Narration requests reply to
 * the page directly. Endpoint calls post their outcome to the main handler so the ResultCallback
 * runs there, and every endpoint call ends by notifying the Entitlements listeners.
 */
package app.billing;

import android.os.Handler;
import android.util.Log;

import ir.fenrirel.poetbooks.MainActivity;

import java.io.IOException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs narration requests for the bridge (mode 0) and server endpoint calls (mode 1). */
public final class BillingTask implements Runnable {
    /**
     * Holds a JsBridge in mode 0 and a ResultCallback in mode 1. run casts this field according to
     * the mode, which each constructor fixes.
     */
    public final Object target;
    public final String requestId;
    public final JSONObject params;
    public final int mode;
    public BillingTask(JsBridge target, String requestId, JSONObject params) { mode = 0; this.target = target; this.requestId = requestId; this.params = params; }
    /**
     * In this mode, requestId carries the endpoint path passed to Entitlements.requestEndpoint.
     */
    public BillingTask(String requestId, JSONObject params, ResultCallback callback) { mode = 1; this.requestId = requestId; this.params = params; target = callback; }
    @Override public void run() {
        switch (mode) {
            case 0: runNarrationTask((JsBridge) target, requestId, params);
                break;
            default: runEndpointTask(requestId, params, (ResultCallback) target);
        }
    }

    private static void runEndpointTask(String path, JSONObject body, ResultCallback callback) {
        Handler mainHandler = Entitlements.mainHandler;
        try {
            JSONObject result = Entitlements.requestEndpoint(path, body, null);
            // Each outcome is posted so the callback runs on the main thread. Success goes through
            // ContentRefreshTask mode 2, and an EntitlementException through ErrorCallbackTask.
            // Signature or JSON failures go through ResultNotifier mode 4, and anything else
            // through mode 5 after logging.
            mainHandler.post(new ContentRefreshTask(callback, result, 2));
        } catch (EntitlementException e) {
            mainHandler.post(new ErrorCallbackTask(callback, e, 1));
        } catch (SignatureException | JSONException e) {
            mainHandler.post(new ResultNotifier(callback, 4));
        } catch (Exception e) {
            Log.w("NevaBilling", "Request failed: " + e.getClass().getSimpleName(), e);
            mainHandler.post(new ResultNotifier(callback, 5));
        } finally {
            // Runs on this worker thread for every outcome, so listeners may be notified before
            // the posted callback has run.
            Entitlements.notifyListeners();
        }
    }

    private static void runNarrationTask(JsBridge bridge, String requestId, JSONObject params) {
        final MainActivity activity = bridge.activity;
        try {
            NarrationLoader current = activity.narrationLoader;
            if (current == null) throw new IOException();
            MainActivity.dispatchToWeb(activity, requestId, current.resolveNarration(params), null);
        } catch (Exception e) {
            String message = e.getMessage();
            // Any message outside this list, including the null one from a missing loader, becomes
            // voice_unavailable.
            List<String> allowedErrors = Arrays.asList("subscription_required", "reader_unavailable", "offline_missing");
            MainActivity.dispatchToWeb(activity, requestId, null, allowedErrors.contains(message) ? message : "voice_unavailable");
        }
    }
}
