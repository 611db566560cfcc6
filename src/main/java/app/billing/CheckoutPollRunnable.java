/*
 * Runs one poll step on the checkout WebView. It stops silently when checkout is finished or the
 * dialog is no longer showing, and reports an error once the deadline has passed. While the page
 * is not on a valid checkout URL it waits 250 ms; otherwise it reads the page's snapshot into an
 * ActionReadyCallback.
 */
package app.billing;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.webkit.WebView;

public final class CheckoutPollRunnable implements Runnable {
    public final CheckoutDialogController checkout;
    public final AlertDialog dialog;
    public final long deadline;
    public final Runnable[] retries;
    public final String actionName;
    public final String actionArg;
    public final CheckoutResultHandler resultHandler;

    public CheckoutPollRunnable(long deadline, CheckoutResultHandler resultHandler, CheckoutDialogController checkout,
            AlertDialog dialog, String actionName, String actionArg, Runnable[] retries) {
        this.checkout = checkout;
        this.dialog = dialog;
        this.deadline = deadline;
        this.retries = retries;
        this.actionName = actionName;
        this.actionArg = actionArg;
        this.resultHandler = resultHandler;
    }

    @Override
    public void run() {
        WebView target = checkout.webView;
        if (checkout.finished || !dialog.isShowing()) return;
        // deadline is measured on the elapsedRealtime clock, which keeps counting through device
        // sleep and ignores wall-clock changes.
        if (SystemClock.elapsedRealtime() > deadline) {
            checkout.reportError(dialog, "ارتباط برقرار نشد؛ درخواستت را دوباره از همین‌جا پیگیری کن.");
            return;
        }
        // A null URL, such as before any page has loaded, becomes an empty string so that
        // isValidCheckoutUrl always gets a string.
        String url = target.getUrl() == null ? "" : target.getUrl();
        if (!PurchaseHelper.isValidCheckoutUrl(url)) {
            checkout.handler.postDelayed(retries[0], 250L);
            return;
        }
        target.evaluateJavascript("window.hafezCheckoutSnapshot||{}", new ActionReadyCallback(deadline, resultHandler, checkout, dialog, actionName, actionArg, retries));
    }
}
