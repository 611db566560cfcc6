/*
 * One click listener serves two dialog buttons, chosen by mode, and the constructor's view and
 * data slots are cast differently in each. Mode 0 disables the button, shows a progress status and
 * enqueues the trimmed phone number to the contact-start endpoint, with a DialogResultCallback
 * reporting back to the dialog. Any other mode hides the checkout panel and clears the dialog
 * background. It then sends the gateway WebView to the return URL when the current page is not a
 * valid checkout URL, and asks the controller for the payment-return dialog.
 */
package app.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class ButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final View firstView;
    public final KeyEvent.Callback callbackView;
    public final View secondView;
    public final Object dataA;
    public final Object dataB;

    public ButtonClickListener(View firstView, KeyEvent.Callback callbackView, View secondView, Object dataA, Object dataB, int mode) {
        this.mode = mode;
        this.firstView = firstView;
        this.callbackView = callbackView;
        this.secondView = secondView;
        this.dataA = dataA;
        this.dataB = dataB;
    }

    @Override
    public void onClick(View view) {
      switch (mode) {
        case 0: {
          Button button = (Button) firstView;
          TextView status = (TextView) callbackView;
          EditText telephone = (EditText) secondView;
          AlertDialog dialog = (AlertDialog) dataA;
          Runnable afterRegister = (Runnable) dataB;
          // The button is disabled first so a second tap cannot enqueue a duplicate request; the
          // callback receives the button so it can restore it.
          button.setEnabled(false);
          status.setText("در حال ثبت شمارهٔ پیگیری…");
          String phone = telephone.getText().toString().trim();
          // The edited number is sent as a contact request.
          DialogResultCallback registered = new DialogResultCallback(dialog, button, status, afterRegister);
          try {
            Entitlements.enqueue("/v1/account/contact/start",
                new JSONObject().put("phone", phone), registered);
          } catch (Exception ex) {
            // A JSON failure while building the body is reported through the same callback as
            // invalid_phone, so the dialog sees a single path for errors.
            registered.onResult("invalid_phone", null);
          }
          break;
        }
        default: {
          LinearLayout panel = (LinearLayout) firstView;
          Dialog dialog = (Dialog) callbackView;
          WebView gateway = (WebView) secondView;
          String returnUrl = (String) dataA;
          CheckoutDialogController controller = (CheckoutDialogController) dataB;
          panel.setVisibility(View.INVISIBLE);
          if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          String current = gateway.getUrl() == null ? "" : gateway.getUrl();
          // For example, a returnUrl ending in &continue=1 is loaded with that part removed and
          // &returned=1 appended.
          if (!PurchaseHelper.isValidCheckoutUrl(current))
            gateway.loadUrl(returnUrl.replace("&continue=1", "") + "&returned=1");
          // Hide the checkout panel and show the payment-return dialog.
          controller.showPaymentReturnDialog();
          break;
        }
      }
    }
  }
