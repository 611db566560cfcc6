/*
 * Hosts the app's web interface in a full-screen WebView and links it to native billing, file
 * picking and vibration. onCreate sets window colours, initialises the shared stores, builds the
 * billing and narration helpers, sets up the WebView and exposes a JsBridge as window.HafezNative
 * before loading the page. The static helpers take the activity as an argument: they keep one
 * BillingClient per provider in a map, report whether any billing work is pending, and post
 * messages and callbacks to the main thread through mainHandler. onActivityResult sends file
 * chooser results to the pending callback and purchase results to storeClient. onDestroy stops
 * both executors, closes every client and destroys the WebView.
 */
package ir.fenrirel.poetbooks;

import app.billing.DeferredTask;
import app.billing.AssetWebViewClient;
import app.billing.BillingClient;
import app.billing.BillingConfig;
import app.billing.CallbackRunnable;
import app.billing.ContentStore;
import app.billing.Entitlements;
import app.billing.FinishIfNotTrue;
import app.billing.ForceDarkHelper;
import app.billing.InsetsListener;
import app.billing.JsBridge;
import app.billing.MultiModeChromeClient;
import app.billing.NarrationLoader;
import app.billing.TrialBillingClient;
import app.billing.UpdateChecker;
import app.billing.WebSettingsHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    public WebView webView;
    /**
     * The client whose purchase results onActivityResult handles. It may be outside the clients
     * map, and onDestroy closes it separately in that case.
     */
    public BillingClient storeClient;
    /**
     * Keyed by provider name and filled only by getStoreClient.
     */
    public final HashMap<String, BillingClient> clients = new HashMap<>();
    public NarrationLoader narrationLoader;
    public TrialBillingClient billing;
    /**
     * One thread, so tasks given to it run one at a time in order; both executors are stopped with
     * shutdownNow in onDestroy.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService workerPool = Executors.newFixedThreadPool(3);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set as the first step of onDestroy, before the executors stop and the WebView is destroyed.
     */
    public boolean destroyed;
    /**
     * The WebView's pending file chooser callback. Each callback is answered once: with the chosen
     * file or null in onActivityResult, or with null in onDestroy.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public Vibrator vibrator;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setStatusBarColor(Color.rgb(0, 14, 22));
        getWindow().setNavigationBarColor(Color.rgb(0, 14, 22));
        getWindow().getDecorView().setSystemUiVisibility(0);
        Entitlements.init(this);
        ContentStore.init(this);

        // Android 12 and later get the default vibrator from VibratorManager; older versions use
        // the legacy vibrator service.
        vibrator = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? ((VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
                : (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // A failure leaves billing or narrationLoader null, and users must handle that.
        try { billing = new TrialBillingClient(this); } catch (Exception ignored) {}
        try { narrationLoader = new NarrationLoader(this); } catch (Exception ignored) {}

        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.rgb(0, 14, 22));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(0, 14, 22));
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // Android 10 and older draw this WebView in software.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        content.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(content);
        /* Android 15+ draws behind system bars: apply window insets to the content frame. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            content.setOnApplyWindowInsetsListener(new InsetsListener());
        }

        // Remote debugging of the page stays off.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        /* Opt out of Android's generated dark transforms. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForceDarkHelper.disableForceDarkView(getWindow().getDecorView());
            ForceDarkHelper.disableForceDarkLayout(content);
            ForceDarkHelper.disableForceDarkWebView(webView);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                ForceDarkHelper.disableForceDarkSettings(settings);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            WebSettingsHelper.disableAlgorithmicDarkening(settings);
        }
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Media may start playing without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(new JsBridge(this), "HafezNative");
        webView.setWebViewClient(new AssetWebViewClient(this));
        webView.setWebChromeClient(new MultiModeChromeClient(this, 0));
        // The page comes from an https URL on the appassets host rather than a file URL.
        webView.loadUrl("https://appassets.androidplatform.net/poetbook/index.html");
    }

    /**
     * One client per provider, created lazily and then reused from the map.
     */
    public static BillingClient getStoreClient(MainActivity activity, final String provider) {
        // The first call for "web" creates and stores a client and later calls return that same
        // object. Only one of the three provider names sets the BillingConfig flag.
        BillingClient c = activity.clients.get(provider);
        if (c == null) {
            c = new BillingClient(activity, new DeferredTask(activity, provider, 3), new BillingConfig("myket".equals(provider)));
            activity.clients.put(provider, c);
        }
        return c;
    }

    /** The store client for a restore after an account restore: its start never buys. */
    public static BillingClient createRestoreClient(MainActivity activity, String provider) {
        BillingClient client = getStoreClient(activity, provider);
        // This sets pendingAction on the cached client, so later getStoreClient calls for the same
        // provider get that client with the value still set.
        client.pendingAction = 2;
        return client;
    }

    public static String requireProvider(MainActivity activity, JSONObject request) {
        // A request without a provider is treated as "web"; any name outside the three listed
        // throws.
        String provider = request.optString("provider", "web");
        if (!Arrays.asList(new String[]{"web", "bazaar", "myket"}).contains(provider)) {
            throw new IllegalArgumentException("Unavailable provider");
        }
        return provider;
    }

    /* True while any store client waits for a purchase result or has work in progress. */
    public static boolean isBillingBusy(MainActivity activity) {
        // storeClient is checked first because it may not be in the map; then every map client is
        // checked.
        BillingClient client = activity.storeClient;
        if (client != null && (client.awaitingResult || client.pending)) {
            return true;
        }
        for (BillingClient other : activity.clients.values()) {
            if (other.awaitingResult || other.pending) {
                return true;
            }
        }
        return false;
    }

    public static void postStoreMessage(MainActivity activity, String productId, String text) {
        try {
            JSONObject payload = new JSONObject().put("store", productId).put("message", text);
            // The payload is handled on the main thread as DeferredTask mode 2; a failure while
            // building it is dropped.
            activity.mainHandler.post(new DeferredTask(activity, payload, 2));
        } catch (Exception ignored) {
        }
    }

    public static void dispatchToWeb(MainActivity activity, String requestId, JSONObject result, String error) {
        // Delivers the result or error for requestId on the main thread.
        activity.mainHandler.post(new CallbackRunnable(activity, requestId, result, error));
    }

    public static JSONObject buildPaymentConfig(MainActivity activity) throws JSONException {
        // When no storeClient exists, the billing entry holds only a fixed message; otherwise it
        // comes from that client's billingInfo.
        return new JSONObject()
                .put("debug", false)
                .put("store", "web")
                .put("store_name", "اسنپ‌پی")
                .put("logo", "assets/snapp-pay.svg")
                .put("account", Entitlements.getAccountStatus())
                .put("billing", activity.storeClient == null
                        ? new JSONObject().put("message", "خرید اشتراک با اسنپ‌پی")
                        : activity.storeClient.billingInfo());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /* File chooser result. */
        if (requestCode == 4817) {
            if (filePathCallback != null) {
                // Only one file is returned; a cancel or empty data yields null, and the callback
                // is cleared so it is not answered twice.
                Uri[] result = null;
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    result = new Uri[]{data.getData()};
                }
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
            return;
        }

        // Purchase results are dropped when there is no storeClient to take them.
        if (storeClient == null) {
            return;
        }
        /* Store purchase flow result. */
        if (requestCode != 16204) {
            return;
        }
        // Cleared before any branch, so isBillingBusy stops reporting this client even when the
        // result is an error.
        storeClient.awaitingResult = false;
        Bundle extras = data == null ? null : data.getExtras();
        Object code = extras == null ? null : extras.get("RESPONSE_CODE");
        // A numeric RESPONSE_CODE extra wins; without one, RESULT_OK maps to 0 and anything else
        // to 1. A user backing out with no extras gets RESULT_CANCELED, so 1.
        int response = code instanceof Number
                ? ((Number) code).intValue()
                : (resultCode == RESULT_OK ? 0 : 1);
        Log.i("NevaBilling", "store=" + storeClient.config.storeLabel + " activityResult="
                + resultCode + " response=" + response);
        // 7 starts a restore, 1 drops the saved pending payload and shows a cancel message, 2 to 6
        // show store-specific messages (2 and 6 share one text), any other non-zero code is shown
        // with its number, and 0 goes on to check the receipt.
        if (response == 7) {
            storeClient.startRestore();
        } else if (response == 1) {
            storeClient.prefs().edit().remove("pending_payload").apply();
            storeClient.showMessage("خرید لغو شد.");
        } else if (response != 0) {
            String message;
            if (response == 2) {
                message = storeClient.config.localizeStoreNames("فروشگاه فعلاً پاسخ نمی‌دهد؛ دوباره تلاش کن. خرید تأیید نشده است.");
            } else if (response == 3) {
                message = storeClient.config.localizeStoreNames("پرداخت در این نسخهٔ فروشگاه در دسترس نیست؛ برنامهٔ فروشگاه را به‌روزرسانی کن.");
            } else if (response == 4) {
                message = storeClient.config.localizeStoreNames("محصول ۳۰روزه در فروشگاه در دسترس نیست؛ با پشتیبانی برنامه تماس بگیر.");
            } else if (response == 5) {
                message = storeClient.config.localizeStoreNames("فروشگاه تنظیمات این خرید را نپذیرفت؛ کد ۵ را به پشتیبانی برنامه بگو.");
            } else if (response == 6) {
                message = storeClient.config.localizeStoreNames("فروشگاه فعلاً پاسخ نمی‌دهد؛ دوباره تلاش کن. خرید تأیید نشده است.");
            } else {
                message = "پرداخت تأیید نشد؛ کد " + response + ". بازیابی خرید را امتحان کن.";
            }
            storeClient.showMessage(message);
        } else {
            // A response of 0 still needs RESULT_OK and data, or the user is asked to restore.
            if (resultCode != RESULT_OK || data == null) {
                storeClient.showMessage("نتیجهٔ پرداخت دریافت نشد؛ بازیابی خرید را بزن.");
                return;
            }
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            SharedPreferences prefs = storeClient.prefs();
            String expectedToken = prefs.getString("pending_payload", "");
            // The receipt is consumed only when a pending payload was saved and verifySignature
            // accepts the data, the signature and that payload; otherwise the user is pointed to
            // restore.
            if (!expectedToken.isEmpty() && storeClient.verifySignature(json, signature, expectedToken)) {
                storeClient.consumePurchase(json, signature, null);
            } else {
                storeClient.showMessage("رسید پرداخت معتبر نبود؛ برای بررسی دوباره، بازیابی خرید را بزن.");
            }
        }
    }

    /**
     * Passes launch extras to the page. Each call is guarded by a check on the page object, so it
     * does nothing if that object is missing.
     */
    public void handleIntentExtras() {
        Intent intent = getIntent();
        if (intent == null || webView == null) {
            return;
        }
        if (intent.getBooleanExtra("neva_support", false)) {
            webView.evaluateJavascript("window.HafezSupport&&window.HafezSupport.open()", null);
            // Each extra is removed once it is handled, so a later call does not repeat it.
            intent.removeExtra("neva_support");
        }
        String notice = intent.getStringExtra("neva_notice");
        // Only a 32-character lowercase hex notice is passed, and it is quoted as a JSON string
        // before going into the script.
        if (notice != null && notice.matches("[a-f0-9]{32}")) {
            webView.evaluateJavascript("window.HafezRemote&&window.HafezRemote.notice(" + JSONObject.quote(notice) + ")", null);
            intent.removeExtra("neva_notice");
        }
    }

    /* Let the web app handle back navigation first. */
    @Override
    public void onBackPressed() {
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // FinishIfNotTrue gets the page's answer; if no HafezApp object exists, the script returns
        // false.
        webView.evaluateJavascript("window.HafezApp?window.HafezApp.back():false", new FinishIfNotTrue(this));
    }

    /* Pass extras of a new intent to the already-running page. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that handleIntentExtras reads the new extras through
        // getIntent.
        setIntent(intent);
        handleIntentExtras();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vibrator != null) {
            // Stops any ongoing vibration when the activity leaves the foreground.
            vibrator.cancel();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs the update check each time the window gains focus.
            UpdateChecker.checkForUpdate(this);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // shutdownNow interrupts running tasks and drops queued ones.
        ioExecutor.shutdownNow();
        workerPool.shutdownNow();
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        // A storeClient that is also in the map is closed by the loop below, so this keeps it from
        // being closed twice.
        if (storeClient != null && !clients.containsValue(storeClient)) {
            storeClient.close();
        }
        for (BillingClient client : clients.values()) {
            client.close();
        }
        clients.clear();
        if (webView != null) {
            // The bridge is removed before the WebView is destroyed.
            webView.removeJavascriptInterface("HafezNative");
            webView.destroy();
        }
        super.onDestroy();
    }
}
