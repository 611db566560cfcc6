/*
 * Dismisses the current dialog and shows the outcome of a checkout step, with kind choosing the
 * branch. Kind 0 reopens the purchase dialog, kind 1 reports a payment result, and any other value
 * reports a support request.
 */
package app.billing;

import android.app.AlertDialog;

import org.json.JSONObject;

public final class CheckoutResultHandler {
    public final int kind;
    public final CheckoutDialogController checkout;
    public final AlertDialog dialog;
    public CheckoutResultHandler(CheckoutDialogController checkout, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.checkout = checkout;
        this.dialog = dialog;
    }

    public void showResult(JSONObject result) {
        switch (kind) {
            case 0 -> {
                dialog.dismiss();
        // Kind 0 ignores the result object; it builds a BackgroundTask with code 3 and passes it
        // to the purchase dialog.
        BackgroundTask sync = new BackgroundTask(checkout, 3);
        PurchaseHelper.showPurchaseDialog(checkout.activity, sync);
            }
            case 1 -> {
                dialog.dismiss();
                // Only a status of exactly "paid" counts as paid. A missing status gives an empty
                // string, which selects the other title and message.
                boolean paid = result.optString("status").equals("paid");
        StyledDialogBuilder builder = new StyledDialogBuilder(checkout.activity);

        builder.setStyledTitle(
            "از همراهی‌ات سپاسگزاریم",
            paid ? "اشتراکت فعال شد" : "درخواستت ثبت شد"
        );

        builder.setMessage(paid
            ? "از همراهی‌ات سپاسگزاریم؛ اشتراکت فعال است. به فال سعدی + کتاب برگرد و از امکاناتت لذت ببر."
            : "از اعتمادت سپاسگزاریم. پشتیبانی نتیجهٔ پرداخت را بررسی می‌کند؛ پس از تأیید، پیامک فعال‌سازی برایت می‌فرستیم. اگر وجه کسر شده، دوباره پرداخت نکن.");

        // The shown dialog is stored on the controller, so the controller holds the live result
        // dialog.
        checkout.checkoutDialog = builder
            .setPositiveButton("بازگشت به فال سعدی + کتاب", new DialogClickListener(checkout, 1))
            .setNeutralButton("ارتباط با پشتیبانی", new DialogClickListener(checkout, 2))
            .show();
            }
            default -> {
                dialog.dismiss();
        StyledDialogBuilder builder = new StyledDialogBuilder(checkout.activity);

        builder.setStyledTitle(
            "از اعتمادت سپاسگزاریم",
            "درخواست پشتیبانی ثبت شد"
        );

        // optString yields an empty string when request_id is absent, so the tracking-code line is
        // still shown.
        builder.setMessage(
            "پیامت همراه حساب و سفارش، مستقیم به پشتیبانی رسید.\n" +
            "کد پیگیری: " + result.optString("request_id")
        )
        .setPositiveButton("بازگشت به فال سعدی + کتاب", new DialogClickListener(checkout, 6))
        .show();
            }
        }
    }
}
