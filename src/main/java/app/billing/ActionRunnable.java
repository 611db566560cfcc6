/*
 * Runs one of several deferred bridge actions, chosen by the integer mode fixed at construction,
 * and usually reports the outcome to the web page through MainActivity.dispatchToWeb, with the
 * payload as the request id. Modes 0 through 6 each have a case, and any other value falls to the
 * notification-permission branch. Mode 6 builds modes 3 and 4 itself and uses them as the success
 * and cancel continuations of the phone dialog. Mode 2 hands the work to Entitlements.enqueue with
 * a RequestCallback, so its reply comes later and not from run.
 */
package app.billing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import ir.fenrirel.poetbooks.MainActivity;

import java.io.IOException;

import org.json.JSONObject;

/** One runnable shape for the bridge's deferred actions; the mode selects which one runs. */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run: values 0 to 6 each have their own case, and every other value
     * takes the default branch.
     */
    public final int mode;
    public final JsBridge owner;
    /**
     * Holds the request id passed to dispatchToWeb in every mode except 1, which passes it to
     * getStoreClient.
     */
    public final String payload;

    public ActionRunnable(JsBridge owner, String payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                MainActivity updatesActivity = owner.activity;
                try {
                    // A missing billing client is turned into an exception, so it takes the same
                    // "connection" error reply as a failed request.
                    if (updatesActivity.billing == null) throw new IOException();
                    JSONObject updatesQuery = new JSONObject()
                            .put("store", "web").put("installed_version", 8);
                    // A successful reply carries the result of the "updates" request with no
                    // error; if building the query or the request throws, the catch sends
                    // "connection" instead.
                    MainActivity.dispatchToWeb(updatesActivity, payload, updatesActivity.billing.request("updates", updatesQuery), null);
                } catch (Exception ignored) {
                    MainActivity.dispatchToWeb(updatesActivity, payload, null, "connection");
                }
                break;
            case 1:
                MainActivity subscriptionActivity = owner.activity;
                // Replaces any previous storeClient on the activity with one built from the
                // payload and starts it; this mode sends no reply itself.
                subscriptionActivity.storeClient = MainActivity.getStoreClient(subscriptionActivity, payload);
                subscriptionActivity.storeClient.start();
                break;
            case 2:
                // Posts the restore request with no body; RequestCallback, in its mode 8, handles
                // the response asynchronously.
                Entitlements.enqueue(
                        "/v1/account/restore", null, new RequestCallback(owner, payload, 8));
                break;
            case 3:
                MainActivity statusActivity = owner.activity;
                // Without a phone hint the status can't be read, so the page gets
                // "login_required", and the break keeps getAccountStatus from running.
                if (!Entitlements.hasPhoneHint()) {
                    MainActivity.dispatchToWeb(statusActivity, payload, null, "login_required");
                    break;
                }
                MainActivity.dispatchToWeb(statusActivity, payload, Entitlements.getAccountStatus(), null);
                break;
            case 4:
                // Serves as the cancel continuation for mode 6 and answers the request with
                // "login_cancelled".
                MainActivity.dispatchToWeb(owner.activity, payload, null, "login_cancelled");
                break;
            case 5:
                String openRequestId = payload;
                MainActivity openActivity = owner.activity;
                try {
                    // Tries the product page inside the named store package first; if that app
                    // isn't installed, ActivityNotFoundException falls back to a plain VIEW intent
                    // for the same URL.
                    Intent openBazaarProductIntent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse("https://shop.example/product-saadi.html"))
                            .setPackage("com.farsitel.bazaar");
                    try {
                        openActivity.startActivity(openBazaarProductIntent);
                    } catch (ActivityNotFoundException ignored) {
                        // Without the store app, open the product page in any handler.
                        Intent openWebProductIntent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse("https://shop.example/product-saadi.html"));
                        openActivity.startActivity(openWebProductIntent);
                    }
                    // "opened": true is sent once either intent starts; if the fallback also
                    // throws, the outer catch replies "store_unavailable".
                    MainActivity.dispatchToWeb(openActivity, openRequestId,
                            new JSONObject().put("opened", true), null);
                } catch (Exception ignored) {
                    MainActivity.dispatchToWeb(openActivity, openRequestId, null, "store_unavailable");
                }
                break;
            case 6:
                JsBridge listeningBridge = owner;
                MainActivity phoneActivity = listeningBridge.activity;
                // With a phone hint already present, answers at once with the account status, as
                // mode 3 would.
                if (Entitlements.hasPhoneHint()) {
                    MainActivity.dispatchToWeb(phoneActivity, payload, Entitlements.getAccountStatus(), null);
                } else {
                    // Both continuations share this bridge and payload, so whichever one runs
                    // answers the same request.
                    ActionRunnable successAction = new ActionRunnable(listeningBridge, payload, 3);
                    ActionRunnable cancelAction = new ActionRunnable(listeningBridge, payload, 4);
                    // While a phone dialog is already showing, this request is cancelled at once
                    // instead of opening a second dialog.
                    if (PurchaseHelper.phoneDialog != null && PurchaseHelper.phoneDialog.isShowing()) {
                        cancelAction.run();
                    } else {
                        PurchaseHelper.showPhoneDialog(phoneActivity, successAction);
                        if (PurchaseHelper.phoneDialog != null) {
                            if (PurchaseHelper.phoneDialog.getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
                                PurchaseHelper.phoneDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(android.view.View.GONE);
                            }
                            // Any dismissal of the dialog runs the cancel continuation; the
                            // success continuation goes to showPhoneDialog.
                            PurchaseHelper.phoneDialog.setOnDismissListener(new DismissActionListener(cancelAction));
                        } else {
                            // If showPhoneDialog left no dialog, cancelling right away still gives
                            // the request a reply.
                            cancelAction.run();
                        }
                    }
                }
                break;
            default:
                MainActivity listeningActivity = owner.activity;
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices
                // skip the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && listeningActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The permission result is not awaited, so the empty JSON reply below is sent
                    // right away, whether or not the permission is granted.
                    listeningActivity.requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            5928);
                }
                JSONObject result = new JSONObject();
                MainActivity.dispatchToWeb(listeningActivity, payload, result, null);
                break;
        }
    }
}
