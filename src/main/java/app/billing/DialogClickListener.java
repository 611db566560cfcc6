/*
 * Routes dialog button clicks by an action code fixed at construction: 0, 3 and 5 reopen the
 * payment-return dialog, 2 opens support, 4 starts a retry poll, and 1 or any other code dismisses
 * the controller dialog.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int action;
  public final CheckoutDialogController controller;

  public DialogClickListener(CheckoutDialogController controller, int action) {
    this.action = action;
    this.controller = controller;
  }

  @Override
  public void onClick(DialogInterface ignored, int which) {
    switch (action) {
      case 0:
        controller.showPaymentReturnDialog();
        return;
      case 1:
        controller.dialog.dismiss();
        return;
      case 2:
        controller.showSupportDialog();
        return;
      case 3:
        controller.showPaymentReturnDialog();
        return;
      case 4: {
        AlertDialog progress = new StyledDialogBuilder(controller.activity)
            .setMessage("در حال آماده‌سازی ادامهٔ خرید…")
            .setNegativeButton("بازگشت", new DialogClickListener(controller, 0))
            .show();
        // The progress dialog becomes the current checkout dialog before polling so the controller
        // and the result handler act on the same one; its back button maps to action 0.
        controller.checkoutDialog = progress;
        controller.pollCheckout("retry", "", progress,
            new CheckoutResultHandler(controller, progress, 0));
        return;
      }
      case 5:
        controller.showPaymentReturnDialog();
        return;
      default:
        controller.dialog.dismiss();
        return;
    }
  }
}
