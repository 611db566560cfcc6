/*
 * Repeatedly checks a checkout WebView until it shows a valid checkout URL, retrying every 250 ms.
 * It then reads the page's checkout snapshot object through JavaScript and hands the result, with
 * the shared pollers array, to CheckoutStatusCallback. Polling stops without notice once the host
 * is finished, the dialog is hidden or the deadline passes.
 */
package app.billing;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class CheckoutStatusPoller implements Runnable {
    public final CheckoutDialogController host;
    public final AlertDialog dialog;
    public final long deadline;
    public final Runnable[] pollers;
    public final TextView statusView;
    public final LinearLayout container;

    public CheckoutStatusPoller(CheckoutDialogController host, AlertDialog dialog, long deadline,
                    Runnable[] pollers, TextView statusView, LinearLayout container) {
        this.host = host;
        this.dialog = dialog;
        this.deadline = deadline;
        this.pollers = pollers;
        this.statusView = statusView;
        this.container = container;
    }

    @Override
    public final void run() {
        WebView webView = host.webView;

        if (host.finished) {
            return;
        }

        if (!dialog.isShowing()) {
            return;
        }

        // The deadline is compared with elapsedRealtime, so it must be given in that clock's
        // milliseconds.
        if (SystemClock.elapsedRealtime() > deadline) {
            return;
        }

        // keep polling until the web view reaches a checkout page
        if (!PurchaseHelper.isValidCheckoutUrl(webView.getUrl() == null ? "" : webView.getUrl())) {
            host.handler.postDelayed(pollers[0], 250L);
            return;
        }

        // When the page defines no snapshot, the callback receives an empty object rather than
        // null.
        webView.evaluateJavascript("window.hafezCheckoutSnapshot||{}", new CheckoutStatusCallback(host, pollers, statusView, container, dialog));
    }
}
