/*
 * Handles entitlement results for a BillingClient session, chosen by mode. Mode 0 confirms a
 * restore or falls back to a saved receipt, then a fresh restore, then a restore-intent request.
 * Mode 1 confirms an active subscription. Mode 2 saves the returned payload and starts a
 * BillingWorker with 3, and any other mode starts one with 1. Every mode does nothing once the
 * session is closed.
 */
package app.billing;

import org.json.JSONObject;

public final class PurchaseCallback implements ResultCallback {
  public final int mode;

  public final BillingClient session;

  public PurchaseCallback(BillingClient session, int mode) {
    this.mode = mode;
    this.session = session;
  }

  @Override
  public final void onResult(String action, JSONObject result) {
    switch (mode) {
      case 0:
        if (session.closed)
          break;
        session.busy = false;
        // A trial grant does not count; the pending keys are cleared only when real access is
        // confirmed.
        if (result != null && Entitlements.hasActiveAccess() && !Entitlements.TIER_TRIAL
            .equals(Entitlements.getEntitlementKind())) {
          session.prefs().edit().remove("pending_payload").remove("pending_receipt")
              .remove("pending_signature").apply();
          session.showMessage(Entitlements.TIER_OWNER.equals(Entitlements.getEntitlementKind()) ? "دسترسی نامحدود این گوشی فعال است."
              : "اشتراک شما بازیابی شد.");
        } else {
          // Fallback order: a saved receipt that canRestore accepts, then a restart at step 2 if
          // the store never responded, then a restore-intent request.
          final String savedReceipt = session.prefs().getString("pending_receipt", "");
          final String savedSignature = session.prefs().getString("pending_signature", "");
          if (!savedReceipt.isEmpty() && session.canRestore(savedReceipt, savedSignature, null)) {
            session.restoreWith(savedReceipt, savedSignature, null);
          } else if (!session.responded) {
            session.step = 2;
            session.startRestore();
          } else if (!session.closed && !session.busy) {
            session.busy = true;
            session.showMessage("در حال بازیابی خرید از بازار…");
            Entitlements.sendIntent(new PurchaseCallback(session, 3), "restore-intent", null, session.config.myket);
          }
        }

        break;

      case 1:
        if (session.closed)
          break;
        session.busy = false;
        if (result != null && Entitlements.hasActiveAccess()
            && Entitlements.TIER_SUBSCRIPTION.equals(Entitlements.getEntitlementKind())) {
          session.prefs().edit().remove("pending_payload").remove("pending_receipt")
              .remove("pending_signature").apply();
          session.showMessage("\u0627\u0634\u062a\u0631\u0627\u06a9 \u06f3\u06f0 \u0631\u0648\u0632\u0647\u0654 \u0634\u0645\u0627 \u0641\u0639\u0627\u0644 \u0627\u0633\u062a.");
        } else {
          // invalid_response gets PurchaseHelper's text; every other failure gets a generic
          // message.
          session.showMessage(
              "invalid_response".equals(action) ? PurchaseHelper.errorMessage(action)
                  : "تأیید اشتراک تکمیل نشد؛ اتصال را بررسی کن و بازیابی خرید را بزن. دوباره خرید نکن.");
        }

        break;

      case 2:
        if (session.closed)
          break;
        if (result == null) {
          session.busy = false;
          // billing_disabled, invalid_response and login_required get specific messages; any other
          // failure is treated as a connection problem.
          session.showMessage(
              "billing_disabled".equals(action) ? "خرید این محصول موقتاً در دسترس نیست؛ لطفاً کمی بعد دوباره تلاش کن."
                  : "invalid_response".equals(action) || "login_required".equals(action)
                      ? PurchaseHelper.errorMessage(action)
                      : "ارتباط با سرور پرداخت برقرار نشد؛ اینترنت را بررسی کن و دوباره بزن. خریدی انجام نشده است.");
        } else {
          final String purchasePayload = result.optString("payload");
          // Saved under pending_payload so it is cleared together with the receipt once access is
          // confirmed.
          session.prefs().edit().putString("pending_payload", purchasePayload).apply();
          session.executor.execute(new BillingWorker(session, purchasePayload, 3));
        }
        break;

      default:
        if (session.closed)
          break;
        if (result == null) {
          session.busy = false;
          session.showMessage("ارتباط با سرور برای بازیابی برقرار نشد؛ اینترنت را بررسی کن و دوباره تلاش کن.");
        } else {
          final String restorePayload = result.optString("payload");
          // busy stays true while the worker runs.
          session.executor.execute(new BillingWorker(session, restorePayload, 1));
        }

        break;

    }
  }
}
