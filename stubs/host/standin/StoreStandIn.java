/*
 * Stand-in for the store apps (Bazaar and Myket) and their billing services, which can't be had
 * here. Registered as installed (resolvable in its package, bindable) by the start and the tests.
 * It answers unpaid: billing supported, the product listed with its type, a buy intent for its
 * purchase screen, which answers cancelled, and no owned purchases. Only a test may set `paid`,
 * and then it signs purchases with the store's key from stubs/server/store-key.txt.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class StoreStandIn extends IInAppBillingService.Stub {
    /** Set by tests alone: the store then owns and signs a purchase of the product. */
    public static volatile boolean paid;
    public static volatile long purchaseTime;
    public static volatile String lastPayload = "";

    public final String packageName;
    public final String product;
    public final String type;

    public StoreStandIn(boolean myket) {
        packageName = myket ? "ir.mservices.market" : "com.farsitel.bazaar";
        product = myket ? "myket_30d" : "02";
        type = myket ? "inapp" : "subs";
    }

    /** Registers both stores as installed apps with bindable billing services. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (boolean myket : new boolean[]{false, true}) {
            StoreStandIn store = new StoreStandIn(myket);
            String action = myket ? "ir.mservices.market.InAppBillingService.BIND" : "ir.cafebazaar.pardakht.InAppBillingService.BIND";
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = store.packageName;
            info.serviceInfo.name = store.packageName + ".BillingService";
            Intent bind = new Intent(action).setPackage(store.packageName);
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
            ComponentName component = new ComponentName(store.packageName, info.serviceInfo.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(component), component, store);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && this.type.equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (asked != null && asked.contains(product)) {
            details.add(new JSONObject(java.util.Map.of("productId", product, "type", this.type, "price", "۱۰۰٬۰۰۰ تومان")).toString());
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!product.equals(sku)) {
            reply.putInt("RESPONSE_CODE", 4);
            return reply;
        }
        lastPayload = developerPayload;
        Intent screen = new Intent(this.packageName + ".PURCHASE").setPackage(this.packageName).putExtra("sku", sku);
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (paid) {
            String purchase = purchaseData(packageName, lastPayload);
            data.add(purchase);
            signatures.add(sign(purchase));
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    /** What the purchase screen answers: cancelled, or with a test's paid store, the signed purchase. */
    public Intent screenResult(String appPackage) {
        Intent result = new Intent().putExtra("RESPONSE_CODE", paid ? 0 : 1);
        if (paid) {
            String purchase = purchaseData(appPackage, lastPayload);
            result.putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
        }
        return result;
    }

    public static int screenResultCode() {
        return paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    private String purchaseData(String appPackage, String payload) {
        try {
            return new JSONObject().put("orderId", "standin." + purchaseTime).put("packageName", appPackage)
                    .put("productId", product).put("purchaseTime", purchaseTime).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", "token-" + purchaseTime).toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String sign(String data) {
        try {
            String key = Files.readString(Paths.get(System.getProperty("standin.dir", "stubs/server"), "store-key.txt")).trim();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
            signer.update(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
