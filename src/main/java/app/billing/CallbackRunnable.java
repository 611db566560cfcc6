package app.billing;

import ir.fenrirel.poetbooks.MainActivity;

import org.json.JSONObject;

/**
 * Delivers a result on the thread it is posted to, in one of two shapes set by the constructor.
 * Mode 0 carries a restore outcome for a BillingClient session and mode 1 a reply for the page.
 * payload is a String in mode 0 and a JSONObject in mode 1, so the casts in run depend on mode.
 */
public final class CallbackRunnable implements Runnable {
  public final int mode;

  public final Object target;

  public final String receipt;

  public final Object payload;

  public final String signature;

  public CallbackRunnable(BillingClient target, String receipt, String signature, String payload) {
    this.mode = 0;
    this.target = target;
    this.receipt = receipt;
    this.payload = payload;
    this.signature = signature;

  }
  public CallbackRunnable(MainActivity target, String requestId, JSONObject payload, String error) {
    this.mode = 1;
    this.target = target;
    this.receipt = requestId;
    this.payload = payload;
    this.signature = error;

  }
  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        BillingClient session = (BillingClient) target;
        // A closed session is left untouched, and busy is cleared only while the session is open.
        if (!session.closed) {
          session.busy = false;
          // A null receipt means nothing was found to restore. Sync is still started so that a
          // grant from the server can arrive.
          if (receipt == null) {
            Entitlements.startSyncIfReady();
            session.showMessage("\u062e\u0631\u06cc\u062f \u0642\u0627\u0628\u0644 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u062d\u0633\u0627\u0628 \u0628\u0627\u0632\u0627\u0631 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.");
          } else {
            session.restoreWith(receipt, signature, (String) payload);
          }
        }
        break;
      }

      default: {
        MainActivity activity = (MainActivity) target;
        JSONObject data = (JSONObject) payload;
        // Skipped once the activity is destroyed so the WebView is not used. Strings are
        // JSON-quoted so they form valid JS literals, and null data or a null error become JS
        // null.
        if (!activity.destroyed) {
          // Hands the result back to the page's JS bridge.
          activity.webView.evaluateJavascript("window.HafezData.reply(" + JSONObject.quote(receipt) + ","
              + (data == null ? "null" : data.toString()) + ","
              + (signature != null ? JSONObject.quote(signature) : "null") + ")", null);
        }
        break;
      }
    }
  }
}
