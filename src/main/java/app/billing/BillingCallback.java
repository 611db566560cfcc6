/*
 * Reacts to server replies in the web payment flow by posting a store message to the user or by
 * continuing the flow. Mode 0 follows a phone account restore, mode 1 a web purchase restore, and
 * other modes a billing intent whose checkout page it opens.
 */
package app.billing;

import ir.fenrirel.poetbooks.MainActivity;

import org.json.JSONObject;

/** Handles restore and checkout results of the web payment flow. */
public final class BillingCallback implements ResultCallback {
    public final int mode;
    public final JsBridge target;
    public BillingCallback(JsBridge target, int mode) { this.mode = mode; this.target = target; }
    @Override public void onResult(String error, JSONObject result) {
        switch (mode) {
            case 0: rebindPurchase(target, error, result); break;
            case 1: completeWebRestore(target, error, result); break;
            default: openWebCheckout(target, error, result);
        }
    }

    /**
     * A reply counts as a restored subscription only when access is active and its kind is not
     * trial. Trial or inactive accounts get the not-yet-verified message, and a null result shows
     * the server error text.
     */
    private static void completeWebRestore(JsBridge target, String error, JSONObject result) { MainActivity activity = target.activity; String message = result == null ? PurchaseHelper.errorMessage(error) : Entitlements.hasActiveAccess() && !"trial".equals(Entitlements.getEntitlementKind()) ? "اشتراک شما بازیابی شد." : "هنوز خرید تأییدشده‌ای برای این حساب ثبت نشده است.";
    MainActivity.postStoreMessage(activity, "web", message); }

    private static void openWebCheckout(JsBridge target, String error, JSONObject result) { MainActivity activity = target.activity;
    // A missing checkout_url, or a failure while opening it, falls through to the retry message
    // below. Only a null result shows the server error text.
    if (result != null) { try { PurchaseHelper.openCheckout(activity, result.getString("checkout_url"), new PurchaseFlow(target, 5)); return; } catch (Exception ignored) { } }
    MainActivity.postStoreMessage(activity, "web", result == null ? PurchaseHelper.errorMessage(error) : "صفحهٔ پرداخت باز نشد؛ دوباره تلاش کن."); }

    private static void rebindPurchase(JsBridge target, String error, JSONObject result) { MainActivity activity = target.activity;
    JSONObject state = new JSONObject();
    // Posts DeferredTask mode 2 with a new empty state object, whatever the error or result.
    activity.mainHandler.post(new DeferredTask(activity, state, 2)); }

}
