/*
 * Tests purchase and restore through the store billing service for the bazaar and myket providers.
 * A purchase made with a phone session launches the store's buy intent under request code 16204.
 * The result passed to onActivityResult is checked and reported to the page as an onBilling script
 * carrying the store name and a message. The cases are a cancel, a receipt whose signature fails,
 * a store app that is missing, a restore that finds nothing owned, and a paid receipt that grants
 * a subscription.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.DeviceStart;
import standin.StoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreBillingTest extends AppHarness {
    /**
     * Builds the exact script the activity runs to give a store message to the page;
     * JSONObject.quote turns the text into a quoted JSON string.
     */
    private static String message(String store, String text) {
        return "window.HafezApp&&window.HafezApp.onBilling({\"store\":\"" + store + "\",\"message\":" + JSONObject.quote(text) + "})";
    }

    /** Starts a store purchase and waits until the store's buy intent is launched for its result. */
    private ShadowActivity.IntentSenderRequest buy(String provider) throws Exception {
        call("contactStart", "{\"phone\":\"09121234567\"}");
        assertTrue(call("purchase", "{\"provider\":\"" + provider + "\"}").getBoolean("started"));
        // The buy intent arrives asynchronously, so the test waits up to 10 s; awaitingResult
        // shows the client expects onActivityResult.
        DeviceStart.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null, 10000);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(request);
        assertEquals(16204, request.requestCode);
        assertTrue(activity.storeClient.awaitingResult);
        return request;
    }

    @Test
    public void bazaarPurchaseLaunchesTheBuyIntentAndTheStoresCancelIsTold() throws Exception {
        buy("bazaar");
        assertEquals("bazaar", activity.storeClient.config.storeName);
        // A cancelled result is reported to the page, and the pending_payload saved for the
        // purchase is cleared.
        activity.onActivityResult(16204, Activity.RESULT_CANCELED, new StoreStandIn(false).screenResult(activity.getPackageName()));
        assertNotNull(DeviceStart.awaitScript(message("bazaar", "خرید لغو شد."), 2000));
        assertTrue(activity.storeClient.prefs().getString("pending_payload", "").isEmpty());
    }

    @Test
    public void myketReceiptThatDoesNotVerifyIsRefused() throws Exception {
        buy("myket");
        // The purchase data names this package and product, but the "AAAA" signature does not
        // verify, so the page gets the invalid-receipt message.
        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"packageName\":\"ir.fenrirel.falsaadi\",\"productId\":\"myket_30d\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "AAAA");
        activity.onActivityResult(16204, Activity.RESULT_OK, forged);
        assertNotNull(DeviceStart.awaitScript(message("myket", "رسید پرداخت معتبر نبود؛ برای بررسی دوباره، بازیابی خرید را بزن."), 2000));
    }

    @Test
    public void aMissingStoreAppIsToldNotCrashed() throws Exception {
        // With the resolve info for the bazaar billing bind action removed, no service can be
        // bound. The page is told, and the billing busy flag stays off, so later payments are not
        // blocked.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
                new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar"), "com.farsitel.bazaar");
        call("contactStart", "{\"phone\":\"09121234567\"}");
        call("purchase", "{\"provider\":\"bazaar\"}");
        assertNotNull(DeviceStart.awaitScript(message("bazaar", "کافه\u200cبازار روی این گوشی نصب نیست یا در دسترس نیست؛ بازار را نصب یا به\u200cروزرسانی کن."), 2000));
        assertEquals(false, ir.fenrirel.poetbooks.MainActivity.isBillingBusy(activity));
    }

    @Test
    public void bazaarRestoreFindsNothingOwnedAndSaysSo() throws Exception {
        call("contactStart", "{\"phone\":\"09121234567\"}");
        call("restore", "{\"provider\":\"bazaar\"}");
        assertNotNull(DeviceStart.awaitScript(message("bazaar", "خرید قابل بازیابی برای این حساب بازار پیدا نشد."), 10000));
        // Restore only queries owned purchases and never launches a buy intent.
        assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void aPaidStoresReceiptIsVerifiedSentToTheServerAndToldToThePage() throws Exception {
        // StoreStandIn.paid, together with a current purchaseTime, makes the screen result carry a
        // paid purchase.
        StoreStandIn.paid = true;
        StoreStandIn.purchaseTime = System.currentTimeMillis();
        buy("bazaar");
        activity.onActivityResult(16204, StoreStandIn.screenResultCode(), new StoreStandIn(false).screenResult(activity.getPackageName()));
        assertNotNull(DeviceStart.awaitScript(message("bazaar", "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06f3\u06f0 \u0631\u0648\u0632\u0647\u0654 \u0634\u0645\u0627 \u0641\u0639\u0627\u0644 \u0627\u0633\u062a."), 10000));
        // After the receipt is verified and sent to the server, the entitlement is a subscription
        // that is active now.
        assertEquals("subscription", Entitlements.getEntitlementKind());
        assertTrue(Entitlements.hasActiveAccess());
        // A second script gives the page the store, product "02" and an order id starting with
        // "standin.", and state then reports premium.
        String told = DeviceStart.awaitScript("window.HafezApp&&window.HafezApp.onBilling({\"store\":\"bazaar\",\"store_name\"", 2000);
        assertTrue(told, told.contains("\"product\":\"02\"") && told.contains("\"order_id\":\"standin."));
        assertTrue(call("state", "{}").getBoolean("premium"));
    }
}
