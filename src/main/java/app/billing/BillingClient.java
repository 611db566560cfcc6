package app.billing;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import ir.fenrirel.poetbooks.MainActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The store client for one provider (Bazaar or Myket): binds the store app's billing service,
 * buys and restores the 30-day product, and hands receipts to the server. Binder calls run on the
 * single-thread executor and every state change is made on the main handler.
 */
public final class BillingClient {
    public final MainActivity context;
    public final BillingConfig config;
    public final String productId;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final BillingServiceConnection connection = new BillingServiceConnection(this);
    public final Runnable onConnected;
    public volatile IInAppBillingService service;
    public volatile JSONObject purchase;
    public volatile boolean closed;
    public volatile boolean bound;
    public volatile boolean connecting;
    public volatile boolean busy;
    /** A store step is under way; MainActivity.isBillingBusy refuses new payments meanwhile. */
    public volatile boolean pending;
    public volatile boolean awaitingResult;
    /** An owned-purchases query is out and TimeoutRunnable 0 watches it. */
    public volatile boolean waiting;
    public volatile boolean responded;
    /** 0 none, 1 buy, 2 restore: what PurchaseCheckTask 1 runs once the product check passed. */
    public volatile int pendingAction;
    public volatile int retries;
    /** Receipts sent to the server in this restore; bounds the restore rounds. */
    public volatile int step;

    public BillingClient(MainActivity context, Runnable onConnected, BillingConfig config) {
        this.context = context;
        this.onConnected = onConnected;
        this.config = config;
        this.productId = config.productId;
    }

    /** Buys, or restores when pendingAction is already 2: binds the store, or checks again if bound. */
    public void start() {
        if (closed) return;
        if (pendingAction != 2) pendingAction = 1;
        pending = true;
        step = 0;
        retries = 0;
        responded = false;
        if (bound) {
            if (service != null) executor.execute(new PurchaseCheckTask(connection, 0));
            return;
        }
        try {
            connecting = true;
            bound = context.bindService(config.createBindIntent(context), connection, Context.BIND_AUTO_CREATE);
            if (!bound) throw new IllegalStateException();
        } catch (Exception unavailable) {
            connecting = false;
            pendingAction = 0;
            showMessage("کافه\u200cبازار روی این گوشی نصب نیست یا در دسترس نیست؛ بازار را نصب یا به\u200cروزرسانی کن.");
        }
    }

    /** Asks the server for a purchase intent; PurchaseCallback 2 then asks the store for its buy intent. */
    public void retryPurchase() {
        busy = true;
        pending = true;
        Entitlements.sendIntent(new PurchaseCallback(this, 2), "intent", null, config.myket);
    }

    public void launchIntent(PendingIntent intent) throws Exception {
        Bundle options = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            ActivityOptionsHelper.setBackgroundStartMode(activityOptions, ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            options = activityOptions.toBundle();
        }
        context.startIntentSenderForResult(intent.getIntentSender(), 16204, null, 0, 0, 0, options);
        awaitingResult = true;
        pending = false;
    }

    /** Keeps the verified receipt, sends it to the server and tells the page about the purchase. */
    public void consumePurchase(String json, String signature, String payload) {
        prefs().edit().putString("pending_receipt", json).putString("pending_signature", signature).apply();
        busy = true;
        Entitlements.sendIntent(new PurchaseCallback(this, 1), "verify", receiptBody(json, signature, payload), config.myket);
        mainHandler.post(new BillingWorker(this, json, 2));
    }

    /** Queries the store's owned purchases; CallbackRunnable 0 hands the newest verified one on. */
    public void startRestore() {
        if (closed) return;
        if (service == null || retries++ >= 3) {
            showError("بازیابی خرید انجام نشد؛ بازار را باز کن و دوباره تلاش کن.");
            return;
        }
        pending = true;
        waiting = true;
        responded = false;
        mainHandler.postDelayed(new TimeoutRunnable(this, 0), 20_000L);
        executor.execute(new BillingWorker(this, prefs().getString("pending_payload", null), 1));
    }

    /** Sends a store receipt to the server's restore; after three rounds the restore ends with a message. */
    public void restoreWith(String receipt, String signature, String payload) {
        responded = true;
        waiting = false;
        if (++step > 3) {
            busy = false;
            showMessage("بازیابی خرید تأیید نشد؛ با پشتیبانی برنامه تماس بگیر.");
            return;
        }
        busy = true;
        prefs().edit().putString("pending_receipt", receipt).putString("pending_signature", signature).apply();
        Entitlements.sendIntent(new PurchaseCallback(this, 0), "restore", receiptBody(receipt, signature, payload), config.myket);
    }

    public boolean canRestore(String receipt, String signature, String payload) {
        return step < 2 && verifySignature(receipt, signature, payload);
    }

    /**
     * SHA1withRSA over the purchase data with the store's public key. The data must name this
     * package and product, and carry the expected payload when one is given.
     */
    public boolean verifySignature(String raw, String signature, String expectedPayload) {
        try (InputStream input = context.getAssets().open(config.configPath)) {
            JSONObject keyConfig = new JSONObject(TrialBillingClient.readStream(input, 16384));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(keyConfig.getString("public_key"), Base64.DEFAULT))));
            verifier.update(raw.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return false;
            JSONObject data = new JSONObject(raw);
            return context.getPackageName().equals(data.getString("packageName"))
                    && productId.equals(data.getString("productId"))
                    && (expectedPayload == null || expectedPayload.equals(data.optString("developerPayload")));
        } catch (Exception invalid) {
            return false;
        }
    }

    public void showMessage(String text) {
        pending = false;
        waiting = false;
        MainActivity.postStoreMessage(context, config.storeName, config.localizeStoreNames(text));
    }

    public void showError(String text) {
        mainHandler.post(new BillingWorker(this, text, 0));
    }

    public SharedPreferences prefs() {
        return context.getSharedPreferences("billing_" + config.storeName, Context.MODE_PRIVATE);
    }

    /** What the page is told about this store. */
    public JSONObject billingInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("store", config.storeName).put("store_name", config.storeLabel).put("product", productId)
                    .put("busy", pending || awaitingResult)
                    .put("purchase", purchase == null ? JSONObject.NULL : purchase)
                    .put("access", Entitlements.hasActiveAccess());
        } catch (Exception ignored) {
        }
        return info;
    }

    public void close() {
        closed = true;
        mainHandler.removeCallbacksAndMessages(null);
        if (bound) {
            try {
                context.unbindService(connection);
            } catch (Exception ignored) {
            }
        }
        bound = false;
        service = null;
        executor.shutdownNow();
    }

    /** Throws unless the store's RESPONSE_CODE is 0. */
    public static void checkResponse(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (!(code instanceof Number) || ((Number) code).intValue() != 0) {
            throw new IllegalStateException("store response " + code);
        }
    }

    private static JSONObject receiptBody(String receipt, String signature, String payload) {
        JSONObject body = new JSONObject();
        try {
            body.put("receipt", receipt).put("signature", signature);
            if (payload != null) body.put("payload", payload);
        } catch (Exception ignored) {
        }
        return body;
    }
}
