/*
 * Reads the checkout page's JSON snapshot and updates the options dialog to match. A paid status
 * rewrites the text, hides the extra options and the negative button, and turns the positive
 * button into a dismiss. A requested review only changes the text. A snapshot that is not ready or
 * cannot be parsed causes the retry runnable to be posted again after 250 ms.
 */
package app.billing;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class CheckoutStatusCallback implements ValueCallback<String> {
    public final CheckoutDialogController checkout;
    public final Runnable[] retries;
    public final TextView statusText;
    public final LinearLayout optionsLayout;
    public final AlertDialog dialog;

    public CheckoutStatusCallback(CheckoutDialogController checkout, Runnable[] retries, TextView statusText,
            LinearLayout optionsLayout, AlertDialog dialog) {
        this.checkout = checkout;
        this.retries = retries;
        this.statusText = statusText;
        this.optionsLayout = optionsLayout;
        this.dialog = dialog;
    }

    @Override
    public void onReceiveValue(String result) {
        Handler handler = checkout.handler;
        try {
            JSONObject data = new JSONObject(result);
            if (!data.optBoolean("ready")) {
                handler.postDelayed(retries[0], 250L);
                return;
            }
            // Once the snapshot is ready no retry is posted, so a status other than paid without
            // review_requested leaves the dialog unchanged.
            boolean paid = "paid".equals(data.optString("status"));
            TextView state = statusText;
            if (paid) {
                state.setText("اشتراکت فعال شد؛ از همراهی‌ات سپاسگزاریم. به فال سعدی + کتاب برگرد و از امکاناتت لذت ببر.");
                // The child at index 0 stays visible, and every later child is hidden.
                for (int i = 1; i < optionsLayout.getChildCount(); i++) {
                    optionsLayout.getChildAt(i).setVisibility(View.GONE);
                }
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("اشتراکت فعال شد؛ بازگشت");
                // Setting the listener on the button itself replaces AlertDialog's own click
                // handling. The button therefore no longer closes this dialog by default and runs
                // DismissClickListener instead.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DismissClickListener(checkout));
            } else if (data.optBoolean("review_requested")) {
                state.setText("درخواستت ثبت شده و پشتیبانی در حال پیگیری است. پس از تأیید پرداخت، پیامک فعال‌سازی برایت می‌فرستیم. اگر وجه کسر شده، دوباره پرداخت نکن.");
            }
        } catch (Exception error) {
            handler.postDelayed(retries[0], 250L);
        }
    }
}
