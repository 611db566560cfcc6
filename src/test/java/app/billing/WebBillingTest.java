/*
 * Tests the web payment path and the account actions. info reports the store as web along with a
 * masked phone hint. A web purchase goes from a confirmation dialog to an in-app checkout WebView,
 * and closing it leads to a status message. Purchase without a phone shows the phone dialog, and
 * restore posts progress before its outcome. gift, subscriptionVisit and account requests answer
 * their codes, and a busy store client blocks payments.
 */
package app.billing;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;

import standin.DeviceStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebBillingTest extends AppHarness {
    /**
     * This is the common start of the web billing message script; tests append the quoted text and
     * the closing characters.
     */
    private static final String STORE_MESSAGE = "window.HafezApp&&window.HafezApp.onBilling({\"store\":\"web\",\"message\":";

    /**
     * contactStart with a phone number gives the device a phone session, which the payment actions
     * below rely on.
     */
    private void register() throws Exception {
        call("contactStart", "{\"phone\":\"09121234567\"}");
    }

    @Test
    public void infoAnswersThePaymentConfigWithTheAccount() throws Exception {
        register();
        JSONObject info = call("info", "{}");
        assertEquals("web", info.getString("store"));
        // The hint keeps the first four and last three digits, so 09121234567 becomes 0912***567.
        assertEquals("0912***567", info.getJSONObject("account").getString("phone_hint"));
        assertEquals("خرید اشتراک با اسنپ‌پی", info.getJSONObject("billing").getString("message"));
    }

    @Test
    public void webPurchaseGoesFromThePurchaseDialogToTheCheckoutAndClosingItRestores() throws Exception {
        register();
        assertTrue(call("purchase", "{\"provider\":\"web\"}").getBoolean("started"));
        AlertDialog purchase = (AlertDialog) DeviceStart.dialog();
        purchase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The checkout dialog appears asynchronously after the positive button, so the test waits
        // for it.
        DeviceStart.await(() -> PurchaseHelper.checkoutDialog != null, 10000);
        assertTrue(PurchaseHelper.checkoutDialog.isShowing());
        // The checkout WebView is found by its tag; its URL carries the order and ends with the
        // in_app and continue flags.
        WebView checkout = PurchaseHelper.checkoutDialog.getWindow().getDecorView().findViewWithTag("hafez.checkout.web");
        String url = shadowOf(checkout).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://poetry.example/poets/saadi/checkout/?order="));
        assertTrue(url, url.endsWith("&in_app=1&continue=1"));
        // The return button shows a dialog with a neutral button. Cancelling that dialog clears
        // checkoutDialog, and the page receives a payment status message.
        DeviceStart.button(PurchaseHelper.checkoutDialog.getWindow().getDecorView(), "بازگشت به فال سعدی + کتاب").performClick();
        AlertDialog returned = (AlertDialog) DeviceStart.dialog();
        assertNotNull(returned.getButton(AlertDialog.BUTTON_NEUTRAL));
        returned.cancel();
        DeviceStart.idle();
        assertNull(PurchaseHelper.checkoutDialog);
        assertNotNull(DeviceStart.awaitScript(STORE_MESSAGE + "\"وضعیت پرداخت به‌روز شد؛ در صورت نیاز بازیابی خرید را بزن.\"})", 10000));
    }

    @Test
    public void purchaseWithoutAPhoneShowsThePhoneDialogAndAnUnknownSessionGetsTheLoginMessage() throws Exception {
        call("purchase", "{\"provider\":\"web\"}");
        assertTrue(PurchaseHelper.phoneDialog.isShowing());
        // A never-expiring session of 48 'x' characters is stored. PurchaseFlow then gets
        // login_required for it, which reaches the page, and the stored session is cleared.
        Entitlements.prefs().edit().putString("phone_session", "x".repeat(48)).putLong("phone_expires", Long.MAX_VALUE)
                .putString("phone_hint", "0912***567").apply();
        new PurchaseFlow(DeviceStart.bridge(activity), 4).run();
        assertNotNull(DeviceStart.awaitScript(STORE_MESSAGE + JSONObject.quote(PurchaseHelper.errorMessage("login_required")), 10000));
        assertTrue(Entitlements.prefs().getString("phone_session", "").isEmpty());
    }

    @Test
    public void webRestorePostsProgressThenTheOutcome() throws Exception {
        register();
        call("restore", "{\"provider\":\"web\"}");
        // Restore first posts a progress message within one second, then the final outcome.
        assertNotNull(DeviceStart.awaitScript(STORE_MESSAGE + "\"در حال بررسی خرید قبلی…\"})", 1000));
        assertNotNull(DeviceStart.awaitScript(STORE_MESSAGE + "\"هنوز خرید تأییدشده‌ای برای این حساب ثبت نشده است.\"})", 10000));
    }

    @Test
    public void giftIsRefusedAndSubscriptionVisitAnswersItsSignedVisit() throws Exception {
        // An unknown gift code gives gift_invalid, and an account request for billing-history with
        // no body reports invalid_request to its callback.
        assertEquals("gift_invalid", errorOf("gift", "{\"code\":\"SAADI-2026\"}"));
        assertEquals("subscription_visit", call("subscriptionVisit", "{}").getString("kind"));
        String[] refused = new String[1];
        Entitlements.requestAccount("billing-history", null, (error, result) -> refused[0] = error);
        assertEquals("invalid_request", refused[0]);
    }

    @Test
    public void paymentsWhileAStoreClientIsBusyAreRefusedAndUnknownProvidersStartNothing() throws Exception {
        register();
        // A bazaar store client is installed and marked pending. While it is pending, a web
        // purchase and a myket restore are both refused as payment_busy, whichever provider is
        // asked.
        activity.storeClient = ir.fenrirel.poetbooks.MainActivity.getStoreClient(activity, "bazaar");
        activity.storeClient.pending = true;
        assertEquals("payment_busy", errorOf("purchase", "{\"provider\":\"web\"}"));
        assertEquals("payment_busy", errorOf("restore", "{\"provider\":\"myket\"}"));
        activity.storeClient.pending = false;
        // An unknown provider fails with connection and opens no dialog.
        assertEquals("connection", errorOf("purchase", "{\"provider\":\"paypal\"}"));
        assertNull(DeviceStart.dialog());
    }
}
