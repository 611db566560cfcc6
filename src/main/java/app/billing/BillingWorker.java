/*
 * Carries out one step of a BillingClient's in-app billing flow chosen by kind, with productId
 * holding whatever string that step needs. Kind 0 tears down the service connection and shows the
 * string as a message. Kind 1 pages through owned purchases and passes the newest validly signed
 * one to a CallbackRunnable. Kind 2 parses a purchase and resumes through onConnected, and any
 * other kind asks the billing service for a buy intent. Kinds 1 and 3 call the remote service and
 * post their results to mainHandler; on failure they clear pending and show a message.
 */
package app.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public final class BillingWorker implements Runnable {
    public final int kind;
    public final BillingClient owner;
    /**
     * Used per kind as the message for kind 0, the value handed to CallbackRunnable for kind 1,
     * the purchase data for kind 2, and the last getBuyIntent argument otherwise.
     */
    public final String productId;

    public BillingWorker(BillingClient owner, String productId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.productId = productId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BillingClient billingClient = owner;
                String message = productId;
                // A closed client is left untouched, so a late failure after close shows no
                // message.
                if (!billingClient.closed) {
                    billingClient.connecting = false;
                    billingClient.pending = false;
                    billingClient.retries = 0;
                    // Unbinding is tried only while bound, and its errors are ignored so the
                    // fields below are still reset.
                    if (billingClient.bound) try { billingClient.context.unbindService(billingClient.connection); } catch (Exception ignored) {}
                    billingClient.bound = false;
                    billingClient.service = null;
                    billingClient.showMessage(message);
                }
                break;
            }
            case 1: {
                BillingClient billingService2 = owner;
                String pending = productId;
                try {
                    // Only purchases with a valid signature are considered; the newest one is forwarded.
                    HashSet<String> paginationTokens = new HashSet<String>();
                    String continuationToken = null, raw = null, signature = null;
                    long newest = -1L;
                    // Reads at most 20 pages, asking with API version 3 and the previous page's
                    // continuation token, which is null for the first page.
                    for (int pageCount = 0; pageCount < 20; pageCount++) {
                        Bundle page = billingService2.service.getPurchases(3, billingService2.context.getPackageName(), billingService2.config.skuType, continuationToken);
                        BillingClient.checkResponse(page);
                        ArrayList<String> raws = page.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> sign = page.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // Data and signatures are paired by index, so missing or unequal lists
                        // abort the query.
                        if (raws == null || sign == null || raws.size() != sign.size()) throw new IllegalStateException();
                        for (int index = 0; index < raws.size(); index++) {
                            if (billingService2.verifySignature(raws.get(index), sign.get(index), null)) {
                                long purchaseTime = new JSONObject(raws.get(index)).getLong("purchaseTime");
                                // Strictly greater keeps the first of equal purchase times; if
                                // none verifies, raw and signature stay null and are posted as
                                // null.
                                if (purchaseTime > newest) {
                                    raw = raws.get(index); signature = sign.get(index);
                                    newest = purchaseTime;
                                }
                            }
                        }
                        continuationToken = page.getString("INAPP_CONTINUATION_TOKEN");
                        if (continuationToken == null || continuationToken.isEmpty()) break;
                        // A repeated token would loop forever, and a token still present after the
                        // 20th page means the list was not exhausted; both abort.
                        if (!paginationTokens.add(continuationToken) || pageCount == 19) throw new IllegalStateException();
                    }
                    billingService2.mainHandler.post(new CallbackRunnable(billingService2, raw, signature, pending));
                } catch (Exception failed) {
                    billingService2.pending = false;
                    billingService2.showMessage("\u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u061b \u0648\u0631\u0648\u062f \u0628\u0647 \u062d\u0633\u0627\u0628 \u0628\u0627\u0632\u0627\u0631 \u0648 \u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646.");
                }
                break;
            }
            case 2: {
                BillingClient owner = this.owner;
                String productId = this.productId;
                if (!owner.closed) {
                    // The parsed purchase is stored before onConnected runs, so that callback can
                    // read it.
                    owner.purchase = owner.config.parsePurchase(productId);
                    owner.onConnected.run();
                }
                break;
            }
            default: {
                BillingClient billingService = owner;
                String product = productId;
                try {
                    Bundle bundle = billingService.service.getBuyIntent(3, billingService.context.getPackageName(), billingService.productId, billingService.config.skuType, product);
                    Object object = bundle == null ? null : bundle.get("RESPONSE_CODE");
                    // Response code 7 is routed to a TimeoutRunnable of kind 1 instead of opening
                    // the buy flow.
                    if (object instanceof Number && ((Number) object).intValue() == 7) billingService.mainHandler.post(new TimeoutRunnable(billingService, 1));
                    else {
                        BillingClient.checkResponse(bundle);
                        // The intent is launched by DeferredTask kind 1 on the main thread; a
                        // missing intent counts as a failure.
                        PendingIntent intent = bundle.getParcelable("BUY_INTENT");
                        if (intent == null) throw new IllegalStateException();
                        billingService.mainHandler.post(new DeferredTask(billingService, intent, 1));
                    }
                } catch (Exception failed) {
                    // As in kind 1, pending is cleared on any failure before the message is shown.
                    billingService.pending = false;
                    billingService.showMessage("\u062e\u0631\u06cc\u062f \u0622\u063a\u0627\u0632 \u0646\u0634\u062f\u061b \u0628\u0627\u0632\u0627\u0631 \u0648 \u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646.");
                }
            }
        }
    }
}
