/*
 * Runs a purchase check in two stages chosen by mode. Mode 0 runs on the executor, asks the
 * service whether the SKU type is supported at API version 3, then fetches details and posts mode
 * 1 to the main handler only if the product is listed; each failure ends in showError. Any other
 * mode runs the pending action on the main thread.
 */
package app.billing;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class PurchaseCheckTask implements Runnable {
  public final int mode;
  public final BillingServiceConnection owner;

  public PurchaseCheckTask(BillingServiceConnection owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0: {
        // Runs on the executor: checks billing support and that the product is on sale.
        BillingClient billing = owner.billing;
        try {
          IInAppBillingService service = billing.service;
          String productId = billing.productId;
          Context context = billing.context;
          String skuType = billing.config.skuType;
          // Any nonzero response skips the details lookup and reports the type as unsupported.
          if (service.isBillingSupported(3, context.getPackageName(), skuType) != 0) {
            billing.showError("اشتراک در این نسخهٔ بازار پشتیبانی نمی‌شود؛ بازار را به‌روزرسانی کن.");
          } else {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Collections.singletonList(productId)));
            Bundle products = billing.service.getSkuDetails(3, context.getPackageName(), skuType, query);
            BillingClient.checkResponse(products);
            ArrayList<String> list = products.getStringArrayList("DETAILS_LIST");
            boolean available = false;
            if (list != null) {
              for (String item : list) {
                JSONObject product = new JSONObject(item);
                // Both productId and type must match; a null or empty DETAILS_LIST leaves
                // available false.
                if (productId.equals(product.optString("productId")) && skuType.equals(product.optString("type"))) {
                  available = true;
                }
              }
            }
            if (!available) {
              billing.showError("محصول ۳۰ روزه هنوز در بازار قابل خرید نیست.");
            } else {
              billing.mainHandler.post(new PurchaseCheckTask(owner, 1));
            }
          }
        } catch (Exception ignored) {
          // Any exception, including a null service or malformed JSON, ends here.
          billing.showError("دریافت اطلاعات اشتراک از بازار انجام نشد؛ دوباره تلاش کن.");
        }
        break;
      }

      default: {
        // Runs on the main thread once the product check has passed.
        BillingClient billing = owner.billing;
        // Rechecked here because the client may have closed or unbound while mode 0 ran on the
        // other thread.
        if (!billing.closed && billing.bound) {
          billing.busy = true;
          int action = billing.pendingAction;
          // Read and cleared together so the action runs once: 1 retries the purchase, 2 or a
          // non-empty stored pending_payload starts a restore, and anything else only shows the
          // message.
          billing.pendingAction = 0;
          billing.showMessage("پرداخت امن با کافه‌بازار");
          if (action == 1) {
            billing.retryPurchase();
          } else if (action == 2 || !billing.prefs().getString("pending_payload", "").isEmpty()) {
            billing.startRestore();
          }
        }
        break;
      }
    }
  }
}
