/*
 * Runs once a second on Entitlements.mainHandler: it notifies listeners, derives the current
 * access state and starts a sync when the state needs a connection or the last check is 30 seconds
 * old. It reposts itself at the end of every run.
 */
package app.billing;

import android.os.SystemClock;

public final class EntitlementPoller implements Runnable {
    @Override public final void run() {
        Entitlements.notifyListeners();
        if (!Entitlements.isOwnerUnlimited() && !"subscription".equals(Entitlements.getEntitlementKind()) && "gift".equals(Entitlements.getEntitlementKind())) { }
        if (!Entitlements.disabled) {
            final String state;
            // The state is decided under the Entitlements class lock in priority order: untrusted
            // app, device change, active access, no grant, unclaimed, then needs_connection or
            // expired.
            synchronized(Entitlements.class) {
                if (Entitlements.appContext != null && !PurchaseHelper.verifyAppSignature(Entitlements.appContext)) state = "untrusted_app";
                else if (Entitlements.grant != null && "device_changed".equals(Entitlements.grant.optString("status")))
                    state = "device_changed";
                else if (Entitlements.hasActiveAccess()) state = "active";
                else if (Entitlements.grant == null) state = "unknown";
                else if ("unclaimed".equals(Entitlements.grant.optString("status"))) state = "unclaimed";
                else if ("active".equals(Entitlements.grant.optString("status")) && (Entitlements.currentServerTime() == Long.MAX_VALUE || Entitlements.currentServerTime() < Entitlements.grant.optLong("expires_at") * 1000L)) state = "needs_connection";
                else state = "expired";
            }
            if ("needs_connection".equals(state) || SystemClock.elapsedRealtime() - Entitlements.checkedElapsed >= 30_000L)
                Entitlements.startSyncIfReady();
        }
        // Reposted even when disabled, so the one-second polling continues.
        Entitlements.mainHandler.postDelayed(this, 1_000L);
    }
}
