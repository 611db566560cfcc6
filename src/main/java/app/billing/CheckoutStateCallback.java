/*
 * Reads the checkout state that evaluateJavascript returns and picks the next step of the poll
 * loop: poll again, show the result or report an error.
 */
package app.billing;

import android.app.AlertDialog;
import android.webkit.ValueCallback;

import org.json.JSONObject;

public final class CheckoutStateCallback implements ValueCallback<String> {
    public final CheckoutDialogController controller;
    public final AlertDialog dialog;
    public final long deadline;
    public final CheckoutResultHandler resultCallback;

    public CheckoutStateCallback(CheckoutDialogController controller, AlertDialog dialog, long deadline, CheckoutResultHandler resultCallback) {
        this.controller = controller;
        this.dialog = dialog;
        this.deadline = deadline;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onReceiveValue(String value) {
        try {
            JSONObject state = new JSONObject(value);
            // A missing "busy" key counts as busy, so the {} that the script yields when the
            // global is unset keeps the polling going.
            if (!state.has("busy") || state.optBoolean("busy")) {
                controller.schedulePoll(dialog, deadline, resultCallback);
            } else if (state.optBoolean("ok")) {
                resultCallback.showResult(state);
            } else {
                // busy is false and ok is not true here, so the state's own message is shown, or
                // the default text when it has none.
                controller.reportError(dialog, state.optString("message", "ارتباط برقرار نشد؛ دوباره تلاش کن."));
            }
        } catch (Exception _ignored) {
            // A result that won't parse as JSON also keeps the polling going, until the deadline
            // check in CheckoutPoller ends it.
            controller.schedulePoll(dialog, deadline, resultCallback);
        }
    }
}
