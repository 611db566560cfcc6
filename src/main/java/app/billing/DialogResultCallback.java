/*
 * Routes an asynchronous result to an open dialog: a failure re-enables the button and shows an
 * error message, while a success closes the dialog and runs an optional follow-up.
 */
package app.billing;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public final class DialogResultCallback implements ResultCallback {
    public final AlertDialog dialog;
    public final Button button;
    public final TextView messageView;
    public final Runnable onDismiss;

    public DialogResultCallback(AlertDialog dialog, Button button, TextView messageView, Runnable onDismiss) {
        this.dialog = dialog;
        this.button = button;
        this.messageView = messageView;
        this.onDismiss = onDismiss;
    }

    @Override
    public void onResult(String error, JSONObject result) {
        // Results that arrive after the dialog is gone are dropped.
        if (!dialog.isShowing()) {
            return;
        }
        button.setEnabled(true);
        // A null result marks failure; PurchaseHelper turns the error code into display text.
        if (result == null) {
            messageView.setText(PurchaseHelper.errorMessage(error));
        } else {
            dialog.dismiss();
            if (onDismiss != null) {
                onDismiss.run();
            }
        }
    }
}
