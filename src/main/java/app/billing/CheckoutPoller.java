/*
 * Runs one step of the checkout poll loop. It returns without action once the controller has
 * finished or the dialog is hidden, and reports a timeout once the deadline has passed. While the
 * WebView's URL isn't a valid checkout URL it just reschedules; otherwise it reads the page's
 * checkout state by script and passes it to CheckoutStateCallback.
 */
package app.billing;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.webkit.WebView;

public final class CheckoutPoller implements Runnable {
    public final CheckoutDialogController controller;
    public final AlertDialog dialog;
    public final long deadline;
    public final CheckoutResultHandler state;

    public CheckoutPoller(CheckoutDialogController controller, AlertDialog dialog, long deadline, CheckoutResultHandler state) {
        this.controller = controller;
        this.dialog = dialog;
        this.deadline = deadline;
        this.state = state;
    }

    @Override
    public void run() {
        WebView webView = controller.webView;
        if (controller.finished || !dialog.isShowing()) return;
        if (SystemClock.elapsedRealtime() > deadline) {
            controller.reportError(dialog, "پاسخ نرسید؛ پرداخت را تکرار نکن. می‌توانی دوباره وضعیت را بررسی کنی.");
            return;
        }
        // A null URL becomes "", so isValidCheckoutUrl always gets a string and the loop keeps
        // waiting.
        String url = webView.getUrl() == null ? "" : webView.getUrl();
        if (!PurchaseHelper.isValidCheckoutUrl(url)) {
            controller.schedulePoll(dialog, deadline, state);
            return;
        }
        webView.evaluateJavascript("window.hafezCheckoutActionState||{}", new CheckoutStateCallback(controller, dialog, deadline, state));
    }
}
