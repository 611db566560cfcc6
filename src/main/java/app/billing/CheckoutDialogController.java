/*
 * Drives the dialogs shown after checkout. showPaymentReturnDialog builds the return dialog, wires
 * its three buttons to PurchaseDialogClickListener modes 0 to 2 and starts a CheckoutStatusPoller,
 * while showSupportDialog puts a text-entry dialog in checkoutDialog. pollCheckout and
 * schedulePoll form a loop on the main-looper handler, polling every 200 ms until a 30-second
 * deadline. CheckoutStateCallback reschedules the poll, hands the state to the result handler or
 * calls reportError, which turns the buttons back on. The finished flag makes CheckoutPoller and
 * showPaymentReturnDialog stop.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the checkout-return and support dialogs and polls the WebView's checkout action state
 * on the main looper.
 */
public final class CheckoutDialogController {
    /**
     * Both show methods overwrite this field, so it holds the dialog most recently shown.
     */
    public AlertDialog checkoutDialog;
    public boolean finished;
    /**
     * Bound to the main looper, so delayed polls touch the views and the WebView on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Activity activity;
    public final Dialog dialog;
    public final WebView webView;

    public CheckoutDialogController(Activity activity, Dialog dialog, WebView webView) {
        this.activity = activity;
        this.dialog = dialog;
        this.webView = webView;
    }

    public final void pollCheckout(String action, String id, AlertDialog dialog, CheckoutResultHandler resultCallback) {
        // Buttons stay disabled until the poll reports a result or an error.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
            if (dialog.getButton(button) != null) dialog.getButton(button).setEnabled(false);
        // elapsedRealtime is monotonic, so a change to the wall clock can't stretch or cut the
        // 30-second window.
        long deadline = SystemClock.elapsedRealtime() + 30000;
        // The one-element array lets the runnable refer to itself once built, because it can't be
        // passed into its own constructor.
        Runnable[] pollRef = {null};
        Runnable poll = new CheckoutPollRunnable(deadline, resultCallback, this, dialog, action, id, pollRef);
        // The first poll runs at once, on the caller's thread; later ones are queued through
        // schedulePoll.
        pollRef[0] = poll; poll.run();
    }

    /**
     * Reverses the button disabling done in pollCheckout: it shows the message as a long toast and
     * turns the existing buttons back on so the user can try again.
     */
    public final void reportError(AlertDialog dialog, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
            if (dialog.getButton(button) != null) dialog.getButton(button).setEnabled(true);
    }

    public final void schedulePoll(AlertDialog dialog, long deadline, CheckoutResultHandler resultCallback) {
        // Each call queues one CheckoutPoller 200 ms ahead, so a 30-second deadline allows roughly
        // 150 polls at most.
        handler.postDelayed(new CheckoutPoller(this, dialog, deadline, resultCallback), 200);
    }

    public final void showPaymentReturnDialog() {
        // Does nothing if the controller has finished, the activity is finishing, the host dialog
        // is hidden or a checkout dialog is already showing, so repeated calls never stack
        // dialogs.
        if (finished || activity.isFinishing() || !dialog.isShowing() || checkoutDialog != null && checkoutDialog.isShowing()) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(PurchaseHelper.dpToPx(activity, 22), PurchaseHelper.dpToPx(activity, 8), PurchaseHelper.dpToPx(activity, 22), PurchaseHelper.dpToPx(activity, 8));
        content.setTag("hafez.checkout.return");
        TextView message = PurchaseHelper.createTextView(activity,
                "اگر پیام «پرداخت موفق» را دیده‌ای، درخواست بررسی را بزن و منتظر پشتیبانی ما باش. پس از تأیید، پیامک فعال‌سازی برایت می‌فرستیم.\n"
                        + "اگر پرداخت نکرده‌ای، می‌توانی خرید را ادامه بدهی.", 13, 0xFFFAE7B3);
        content.addView(message);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        StyledDialogBuilder builder = new StyledDialogBuilder(activity);
        builder.setStyledTitle("همراهت هستیم", "به فال سعدی + کتاب خوش برگشتی");
        // The buttons get null listeners here and are rebound after show(), because builder
        // listeners close the dialog on click, while listeners set on the Button let the handler
        // keep it open.
        checkoutDialog = builder
                .setView(scroll)
                .setPositiveButton("پرداخت کردم؛ بررسی و فعال‌سازی", null)
                .setNegativeButton("پرداخت نکردم؛ ادامهٔ خرید", null)
                .setNeutralButton("ارتباط با پشتیبانی", null)
                .show();
        // Outside touches can't dismiss the dialog; a back-press cancel goes to
        // DialogCancelListener.
        checkoutDialog.setCanceledOnTouchOutside(false);
        checkoutDialog.setOnCancelListener(new DialogCancelListener(this));
        checkoutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PurchaseDialogClickListener(this, checkoutDialog, 0));
        checkoutDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new PurchaseDialogClickListener(this, checkoutDialog, 1));
        checkoutDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new PurchaseDialogClickListener(this, checkoutDialog, 2));
        // Starts its own 30-second deadline, separate from any deadline set in pollCheckout.
        long deadline = SystemClock.elapsedRealtime() + 30_000;
        Runnable[] pollRef = new Runnable[1];
        // Uses the same self-reference array; the status poller also gets the message view and the
        // content layout.
        pollRef[0] = new CheckoutStatusPoller(this, checkoutDialog, deadline, pollRef, message, content);
        pollRef[0].run();
    }

    public final void showSupportDialog() {
        EditText input = new EditText(activity);
        input.setHint("مثلاً: پرداخت موفق بود اما اشتراکم فعال نیست.");
        input.setMinLines(3);
        input.setMaxLines(5);
        input.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);
        LinearLayout content = new LinearLayout(activity);
        content.setPadding(PurchaseHelper.dpToPx(activity, 22), 0, PurchaseHelper.dpToPx(activity, 22), 0);
        content.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        StyledDialogBuilder builder = new StyledDialogBuilder(activity);
        builder.setStyledTitle("مستقیم برای پشتیبانی", "همراهت هستیم");
        checkoutDialog = builder
                .setView(content)
                .setPositiveButton("ثبت درخواست پشتیبانی", null)
                .setNegativeButton("بازگشت به گزینه‌ها", new DialogClickListener(this, 3))
                .show();
        // Bound after show() so that SupportClickListener, which reads the input field, decides
        // whether the dialog closes.
        checkoutDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new SupportClickListener(this, input, checkoutDialog));
    }
}
