/*
 * Runnable that calls the trial-restore endpoint, logs only the class name of unexpected errors,
 * and always clears Entitlements.syncStarted and notifies listeners, even on failure.
 */
package app.billing;

import android.util.Log;

import java.security.SignatureException;

import org.json.JSONException;

public final class TrialRestoreTask implements Runnable {
    @Override
    public void run() {
        try {
            Entitlements.requestEndpoint("/v1/trial/restore", null, null);
        } catch (EntitlementException | SignatureException | JSONException ignored) {
        } catch (Exception exception) {
            Log.w("HafezAccess", "Refresh failed: " + exception.getClass().getSimpleName());
        } finally {
            Entitlements.syncStarted = false;
            Entitlements.notifyListeners();
        }
    }
}
