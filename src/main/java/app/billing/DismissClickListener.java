/*
 * Button listener that, when clicked, dismisses whatever dialog checkout.dialog refers to at that
 * moment, not the dialog that owns the button.
 */
package app.billing;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final CheckoutDialogController checkout;

    public DismissClickListener(CheckoutDialogController checkout) {
        this.checkout = checkout;
    }

    @Override
    public void onClick(View view) {
        checkout.dialog.dismiss();
    }
}
