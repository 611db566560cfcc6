/*
 * Submits a support message typed into a dialog. Text shorter than 5 characters after trimming
 * shows an inline error and sends nothing.
 */
package app.billing;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class SupportClickListener implements View.OnClickListener {
    public final CheckoutDialogController host;
    public final EditText input;
    public final AlertDialog dialog;

    public SupportClickListener(CheckoutDialogController host, EditText input, AlertDialog dialog) {
        this.host = host;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        String message = input.getText().toString().trim();
        if (message.length() < 5) {
            input.setError("لطفاً توضیح کوتاهی بنویس.");
            return;
        }
        // The support action and message go to pollCheckout, and a mode-2 CheckoutResultHandler
        // receives the outcome. The dialog is not dismissed here.
        this.host.pollCheckout("support", message, this.dialog, new CheckoutResultHandler(this.host, this.dialog, 2));
    }
}
