/*
 * Runs the steps of the web payment and account flows as posted runnables, with the mode picking
 * one step. A web purchase chains through the modes. Mode 0 shows the purchase dialog with a mode
 * 4 runnable, and mode 4 asks the server for a billing intent. BillingCallback mode 2 then opens
 * the returned checkout page with a mode 5 runnable, and mode 5 posts a notice. Mode 1 restores a
 * web purchase, mode 2 restores the phone account and mode 3 runs the update check.
 */
package app.billing;

import ir.fenrirel.poetbooks.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** Web payment, restore and notice steps posted for the bridge; the mode selects the step. */
public final class PurchaseFlow implements Runnable {
    public final JsBridge target;
    /**
     * Any value outside 0 to 4 shows the web notice, which is how the mode 5 runnable from
     * BillingCallback reaches it.
     */
    public final int mode;

    public PurchaseFlow(JsBridge target, int mode) { this.mode = mode; this.target = target; }
    @Override public void run() {
        switch (mode) {
            case 0: launchWebPurchase(target); break;
            case 1: restoreWebPurchase(target); break;
            case 2: restorePhoneAccount(target); break;
            case 3: checkForUpdate(target); break;
            case 4: createWebPurchaseIntent(target); break;
            default: showWebLimitNotice(target);
        }
    }

    private static void restorePhoneAccount(JsBridge target) { Entitlements.enqueue("/v1/account/restore", null, new BillingCallback(target, 0)); }

    private static void checkForUpdate(JsBridge target) { MainActivity activity = target.activity; UpdateChecker.checkForUpdate(activity); }

    private static void showWebLimitNotice(JsBridge target) {
        MainActivity activity = target.activity;
        MainActivity.postStoreMessage(activity, "web", "وضعیت پرداخت به‌روز شد؛ در صورت نیاز بازیابی خرید را بزن.");
    }
    private static void createWebPurchaseIntent(JsBridge target) { BillingCallback callback = new BillingCallback(target, 2);
    JSONObject body = new JSONObject();
    try { body.put("checkout_version", 2); } catch (JSONException ignored) { }
    Entitlements.enqueue("/v1/billing/intent", body, callback); }

    private static void restoreWebPurchase(JsBridge target) { MainActivity activity = target.activity;
    // The progress notice is posted before the restore is queued, and BillingCallback mode 1 posts
    // the outcome under the same web target.
    MainActivity.postStoreMessage(activity, "web", "در حال بررسی خرید قبلی…");
    Entitlements.enqueue("/v1/account/restore", null, new BillingCallback(target, 1)); }

    private static void launchWebPurchase(JsBridge target) { MainActivity activity = target.activity;
    PurchaseHelper.showPurchaseDialog(activity, new PurchaseFlow(target, 4)); }
}
