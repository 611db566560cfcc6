/*
 * Handles the buttons of a purchase dialog, chosen by mode. Mode 0 polls checkout with the review
 * action and a mode-1 CheckoutResultHandler. Mode 1 dismisses the dialog and opens a confirmation
 * dialog whose buttons go to DialogClickListener modes 4 and 5. Any other mode dismisses the
 * dialog and opens the support dialog.
 */
package app.billing;

import android.app.AlertDialog;
import android.view.View;

public final class PurchaseDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final CheckoutDialogController host;
    public final AlertDialog dialog;

    public PurchaseDialogClickListener(CheckoutDialogController host, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case  0:
        // Review sends an empty message and keeps this dialog open while the result handler waits.
        host.pollCheckout("review", "", dialog, new CheckoutResultHandler(host, dialog, 1));
                break;
            case  1: {
        dialog.dismiss();
                StyledDialogBuilder builder = new StyledDialogBuilder(host.activity);
                builder.setStyledTitle("ادامهٔ خرید", "وجهی از حسابت کم نشده؟");
                builder.setMessage(
                        "فقط اگر پرداخت نکرده‌ای ادامه بده. اگر وجه کسر شده، پرداخت را تکرار نکن و درخواست بررسی بفرست.")
                        .setPositiveButton("وجهی کم نشده؛ ادامهٔ خرید", new DialogClickListener(host, 4))
                        .setNegativeButton("بازگشت به گزینه‌ها",
                                new DialogClickListener(host, 5))
                        .show();
                break;
            }
            default: {
        dialog.dismiss();host.showSupportDialog();
                break;
            }
        }
    }
}
