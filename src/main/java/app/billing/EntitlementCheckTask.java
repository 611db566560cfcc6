/*
 * Requests an entitlement endpoint in the background and hands the outcome to a ResultCallback on
 * Entitlements.mainHandler, sorted into four cases.
 */
package app.billing;

import java.security.SignatureException;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs an entitlement request off the main thread and posts the outcome to the main handler. */
public final class EntitlementCheckTask implements Runnable {
        public final String action;
        public final JSONObject request;
        public final boolean forceRefresh;
        public final ResultCallback callback;

        public EntitlementCheckTask(ResultCallback callback, String action, JSONObject request, boolean forceRefresh) {
                this.action = action;
                this.request = request;
                this.forceRefresh = forceRefresh;
                this.callback = callback;
        }

        @Override
        public final void run() {
                try {
                        JSONObject result = Entitlements.requestEndpoint(action, request, forceRefresh);
                        Entitlements.mainHandler.post(new ContentRefreshTask(callback, result, 1));
                } catch (EntitlementException failure) {
                        Entitlements.mainHandler.post(new ErrorCallbackTask(callback, failure, 0));
                } catch (SignatureException | JSONException tamperedResponse) {
                        Entitlements.mainHandler.post(new ResultNotifier(callback, 2));
                } catch (Exception uncertainFailure) {
                        Entitlements.mainHandler.post(new ResultNotifier(callback, 3));
                } finally {
                        // Listeners are notified after every outcome, once the callback task is
                        // queued.
                        Entitlements.notifyListeners();
                }
        }
}
