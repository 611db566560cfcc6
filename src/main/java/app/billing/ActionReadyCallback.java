/*
 * Handles the JSON snapshot that the checkout page returns. Once the snapshot reports ready, it
 * starts the requested page action and hands off to result polling. Until then, or if parsing
 * fails, it posts the retry runnable again after 250 ms.
 */
package app.billing;

import android.app.AlertDialog;
import android.os.Handler;
import android.webkit.ValueCallback;

import org.json.JSONObject;

public final class ActionReadyCallback implements ValueCallback<String> {
    public final CheckoutDialogController checkout;
    /**
     * One-slot holder that is read at post time, so the runnable in the slot can be set after this
     * callback is built.
     */
    public final Runnable[] retries;
    public final String actionName;
    public final String actionArg;
    public final AlertDialog dialog;
    public final long deadline;
    public final CheckoutResultHandler resultHandler;

    public ActionReadyCallback(long deadline, CheckoutResultHandler resultHandler, CheckoutDialogController checkout,
            AlertDialog dialog, String actionName, String actionArg, Runnable[] retries) {
        this.checkout = checkout;
        this.retries = retries;
        this.actionName = actionName;
        this.actionArg = actionArg;
        this.dialog = dialog;
        this.deadline = deadline;
        this.resultHandler = resultHandler;
    }

    @Override
    public void onReceiveValue(String value) {
        Handler handler = checkout.handler;
        try {
            if (!new JSONObject(value).optBoolean("ready")) {
                handler.postDelayed(retries[0], 250L);
                return;
            }
            // JSONObject.quote turns each argument into a quoted, escaped string literal, so the
            // name and the argument cannot break the script's syntax.
            String script = "window.hafezCheckoutActionState={busy:true};" +
                    "window.hafezCheckoutAction(" + JSONObject.quote(actionName) + "," + JSONObject.quote(actionArg) + ");";
            checkout.webView.evaluateJavascript(script, null);
            // No retry is posted once the action is sent, so any further progress depends on
            // schedulePoll.
            checkout.schedulePoll(dialog, deadline, resultHandler);
        } catch (Exception error) {
            // On any failure, poll again shortly.
            handler.postDelayed(retries[0], 250L);
        }
    }
}
