/*
 * Cancelling the dialog this listener is attached to dismisses the controller's dialog, so cancel
 * behaves like close.
 */
package app.billing;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
  public final CheckoutDialogController controller;

  public DialogCancelListener(CheckoutDialogController controller) {
    this.controller = controller;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    controller.dialog.dismiss();
  }
}
