/*
 * Holds the per-store billing settings chosen by a single flag: Myket when true, Bazaar otherwise.
 * The constructor derives every field from that flag, including the asset path of the store's
 * config file. localizeStoreNames adapts user-facing text to the chosen store. parsePurchase trims
 * a raw purchase JSON down to the fields the page may see. createBindIntent builds an explicit
 * intent for the store's billing service.
 */
package app.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import ir.fenrirel.poetbooks.MainActivity;

import org.json.JSONObject;

public final class BillingConfig {
  public final boolean myket;
  public final String packageName;
  public final String productId;
  public final String skuType;
  public final String storeName;
  public final String storeLabel;
  public final String configPath;

  public BillingConfig(boolean myket) {
    this.myket = myket;
    packageName = myket ? "ir.mservices.market" : "com.farsitel.bazaar";
    skuType = myket ? "inapp" : "subs";
    productId = myket ? "myket_30d" : "02";
    storeName = myket ? "myket" : "bazaar";
    storeLabel = myket ? "مایکت" : "کافه\u200cبازار";
    // For example, a false flag gives billing/bazaar-config.json.
    configPath = "billing/" + storeName + "-config.json";
  }

  public final String localizeStoreNames(String text) {
    if (!myket) return text;
    // The longest spelling is replaced first, because replacing the bare word first would leave
    // the longer spellings half-replaced. Bazaar text passes through unchanged.
    return text.replace("کافه\u200cبازار", storeLabel).replace("کافه بازار", storeLabel).replace("بازار", storeLabel);
  }

  /** The purchase data the page may see, or null when it does not parse. */
  public final JSONObject parsePurchase(String raw) {
    try {
      JSONObject data = new JSONObject(raw);
      // Missing fields become empty strings or 0 through the opt getters, so only a string that is
      // not a JSON object yields null.
      return new JSONObject().put("store", storeName).put("product", data.optString("productId"))
          .put("order_id", data.optString("orderId")).put("purchase_time", data.optLong("purchaseTime"));
    } catch (Exception invalid) {
      return null;
    }
  }

  public final Intent createBindIntent(MainActivity activity) {
    String action = myket ? "ir.mservices.market.InAppBillingService.BIND" : "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    Intent intent = new Intent(action).setPackage(packageName);
    ResolveInfo resolved = activity.getPackageManager().resolveService(intent, 0);
    // The service must resolve and belong to the expected store package. Otherwise the intent
    // would fail or reach another app, so this throws instead.
    if (resolved == null
        || resolved.serviceInfo == null
        || !packageName.equals(resolved.serviceInfo.packageName)) {
      throw new IllegalStateException("Official billing service unavailable");
    }
    // Setting the resolved component makes the intent explicit.
    return intent.setComponent(new ComponentName(packageName, resolved.serviceInfo.name));
  }
}
