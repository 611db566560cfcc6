/*
 * When the checkout dialog is dismissed, marks the holder finished, dismisses its inner dialog,
 * clears the shared checkout reference and destroys the WebView. It then queues an account restore
 * whose result goes to the close action.
 */
package app.billing;

import android.content.DialogInterface;
import android.webkit.WebView;

public final class WebViewDismissListener implements DialogInterface.OnDismissListener {
  public final CheckoutDialogController dialogHolder;

  public final WebView webView;

  public final PurchaseFlow closeAction;

  public WebViewDismissListener(CheckoutDialogController dialogHolder, WebView webView,
      PurchaseFlow closeAction) {
    this.dialogHolder = dialogHolder;
    this.webView = webView;
    this.closeAction = closeAction;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    dialogHolder.finished = true;
    // A null token removes every pending callback and message on that handler.
    dialogHolder.handler.removeCallbacksAndMessages(null);
    if (dialogHolder.checkoutDialog != null)
      dialogHolder.checkoutDialog.dismiss();
    PurchaseHelper.checkoutDialog = null;
    webView.stopLoading();
    webView.destroy();
    Entitlements.enqueue("/v1/account/restore", null, new CallbackForwarder(closeAction, 1));
  }
}
