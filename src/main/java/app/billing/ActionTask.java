/*
 * Executes one request from the web page's JavaScript bridge and answers it through
 * MainActivity.dispatchToWeb under the same request id. JsBridge chooses the mode and the thread.
 * Account, payment and haptic actions (mode 0) and audio download control (mode 2) are posted to
 * the main handler. Content requests (mode 1) run on the I/O executor. Payment flows are handed on
 * to PurchaseFlow or ActionRunnable, and server calls go through Entitlements.enqueue with a
 * RequestCallback whose mode decides how the reply is forwarded.
 */
package app.billing;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import ir.fenrirel.poetbooks.AudioDownloadService;
import ir.fenrirel.poetbooks.MainActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs bridge actions: account and payment actions (mode 0), content requests (mode 1) and audio download control (other modes). */
public final class ActionTask implements Runnable {
    public final JsBridge target;
    public final String action;
    public final String requestId;
    public final JSONObject params;
    /**
     * Selects the branch in run: 0 for account and payment actions, 1 for content requests, and
     * any other value for audio download control. JsBridge passes 2 for audio download control.
     */
    public final int mode;
    /**
     * Fixes mode 1. Here requestId comes before action, the reverse of the five-argument
     * constructor, so swapped arguments still compile but misroute the reply.
     */
    public ActionTask(JsBridge target, String requestId, String action, JSONObject params) { mode = 1; this.target = target; this.requestId = requestId; this.action = action; this.params = params; }
    public ActionTask(JsBridge target, String action, JSONObject params, String requestId, int mode) { this.mode = mode; this.target = target; this.action = action; this.params = params; this.requestId = requestId; }
    @Override public void run() {
        switch (mode) {
            case 0: runUiControllerAction(target, action, requestId, params);
                break;
            case 1: runContentAction(target, requestId, action, params);
                break;
            default: runAudioDownloadAction(target, action, params, requestId);
        }
    }

    /**
     * Pauses or starts the background audio download, then replies with the current progress from
     * AudioDownloadService.loadProgress so the page can redraw at once.
     */
    private static void runAudioDownloadAction(JsBridge bridge, String action, JSONObject params, String requestId) {
        final MainActivity activity = bridge.activity;
        try {
            if (action.equals("pauseAudioDownload")) {
                // A pause is sent only while the service's running flag is set, so a pause with no
                // download under way does not start the service.
                if (AudioDownloadService.running.get()) {
                    activity.startService(new Intent(activity, AudioDownloadService.class)
                            .setAction("hafez.pause.download"));
                }
            } else {
                // Android 13+ asks for the notification permission before a download starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    // requestPermissions is asynchronous, so the download below starts without
                    // waiting for the user's answer.
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 5927);
                }
                // Reached for every action other than pause, which from JsBridge means
                // startAudioDownload. The params are passed on unchanged.
                AudioDownloadService.startDownload(activity, params);
            }
            MainActivity.dispatchToWeb(activity, requestId, AudioDownloadService.loadProgress(activity), null);
        } catch (Exception e) {
            // Any failure, whether starting the service or reading progress, collapses into the
            // single code download_unavailable.
            MainActivity.dispatchToWeb(activity, requestId, null, "download_unavailable");
        }
    }

    /**
     * Runs on the main thread. Local actions reply at once, and server-backed actions reply later
     * through a RequestCallback.
     */
    private static void runUiControllerAction(JsBridge bridge, String action, String requestId, JSONObject params) {
        final MainActivity activity = bridge.activity;
        // A destroyed activity gets no reply at all, so the page's pending request stays
        // unanswered.
        if (activity.destroyed) return;
        try {
            switch (action) {
            case "info":
                MainActivity.dispatchToWeb(activity, requestId, MainActivity.buildPaymentConfig(activity), null);
                return;
            case "purchase":
                String provider = MainActivity.requireProvider(activity, params);
                // Purchase and restore both refuse to start while another billing operation is
                // pending, and answer payment_busy instead.
                if (MainActivity.isBillingBusy(activity)) {
                    MainActivity.dispatchToWeb(activity, requestId, null, "payment_busy");
                } else {
                    // The web provider uses PurchaseFlow mode 0, the dialog-and-checkout path, and
                    // any other provider goes to ActionRunnable mode 1. Without a stored phone hint,
                    // the runnable waits behind the phone dialog.
                    if ("web".equals(provider)) {
                        PurchaseFlow launch = new PurchaseFlow(bridge, 0);
                        if (Entitlements.hasPhoneHint()) launch.run();
                        else PurchaseHelper.showPhoneDialog(activity, launch);
                    } else {
                        ActionRunnable pay = new ActionRunnable(bridge, provider, 1);
                        if (Entitlements.hasPhoneHint()) pay.run();
                        else PurchaseHelper.showPhoneDialog(activity, pay);
                    }
                    // started:true only means the flow was launched. Its outcome reaches the user
                    // through store messages, not through this request id.
                    MainActivity.dispatchToWeb(activity, requestId, new JSONObject().put("started", true), null);
                }
                return;
            case "restore":
                String providerName = MainActivity.requireProvider(activity, params);
                if (MainActivity.isBillingBusy(activity)) {
                    MainActivity.dispatchToWeb(activity, requestId, null, "payment_busy");
                } else {
                    if ("web".equals(providerName)) {
                        // Restore mirrors purchase, using PurchaseFlow mode 1 for the web provider
                        // and ActionRunnable mode 2 for others.
                        PurchaseFlow restore = new PurchaseFlow(bridge, 1);
                        if (Entitlements.hasPhoneHint()) restore.run();
                        else PurchaseHelper.showPhoneDialog(activity, restore);
                    } else {
                        ActionRunnable pay = new ActionRunnable(bridge, providerName, 2);
                        if (Entitlements.hasPhoneHint()) pay.run();
                        else PurchaseHelper.showPhoneDialog(activity, pay);
                    }
                    MainActivity.dispatchToWeb(activity, requestId, new JSONObject().put("started", true), null);
                }
                return;
            case "gift":
                String code = params.optString("code");
                RequestCallback callback = new RequestCallback(bridge, requestId, 2);
                try {
                    // The reply arrives later through RequestCallback mode 2, which forwards the
                    // server result or its error.
                    Entitlements.enqueue("/v1/gifts/redeem", new JSONObject().put("code", code), callback);
                } catch (JSONException e) {
                    // If building the body fails, the callback is handed to BackgroundTask mode 2
                    // on the main handler instead of a request being queued.
                    Entitlements.mainHandler.post(new BackgroundTask(callback, 2));
                }
                return;
            case "haptic":
                Vibrator vibrator = activity.vibrator;
                if (vibrator != null && vibrator.hasVibrator()) {
                    String type = params.optString("kind");
                    // Cancelling first stops any pattern still playing, so two patterns never
                    // overlap.
                    activity.vibrator.cancel();
                    if ("hold".equals(type)) {
                        // Builds 33 steps. Index 0 is a zero delay, odd indices are 18 ms pulses
                        // with amplitude min(110, 35 + 2*index), so index 1 gives 37 and index 31
                        // gives 97. Even indices are 88 ms pauses. The result is 16 pulses over
                        // 1696 ms.
                        long[] timings = new long[33];
                        int[] amplitudes = new int[33];
                        for (int index = 1; index < timings.length; index++) {
                            timings[index] = (index % 2 == 1) ? 18 : 88;
                            amplitudes[index] = (index % 2 == 1) ? Math.min(110, 35 + index * 2) : 0;
                        }
                        // A repeat index of -1 plays the waveform once.
                        activity.vibrator.vibrate(
                                VibrationEffect.createWaveform(timings, amplitudes, -1));
                    } else if ("done".equals(type)) {
                        // Two pulses: 32 ms at amplitude 95, 70 ms off, then a stronger 45 ms at
                        // 140. Other kinds play nothing.
                        activity.vibrator.vibrate(
                                VibrationEffect.createWaveform(new long[]{0, 32, 70, 45}, new int[]{0, 95, 0, 140}, -1));
                    }
                }
                // Replies with an empty object even when the device has no vibrator, so the page
                // never waits on haptics.
                MainActivity.dispatchToWeb(activity, requestId, new JSONObject(), null);
                return;
            case "accountInfo":
                MainActivity.dispatchToWeb(activity, requestId, Entitlements.getAccountStatus(), null);
                return;
            case "contactStart":
                String phone = params.optString("phone");
                RequestCallback contactCallback = new RequestCallback(bridge, requestId, 5);
                try {
                    // Any exception here, including a failed enqueue, is reported through the
                    // callback as invalid_phone rather than as the outer connection error.
                    Entitlements.enqueue("/v1/account/contact/start", new JSONObject().put("phone", phone), contactCallback);
                } catch (Exception e) {
                    contactCallback.onResult("invalid_phone", null);
                }
                return;
            case "otpStart":
                String number = params.optString("phone");
                RequestCallback otpCallback = new RequestCallback(bridge, requestId, 6);
                try {
                    // Mode 6 forwards the start result, and any local failure to build or enqueue
                    // becomes invalid_phone.
                    Entitlements.enqueue("/v1/account/otp/start", new JSONObject().put("phone", number), otpCallback);
                } catch (Exception e) {
                    otpCallback.onResult("invalid_phone", null);
                }
                return;
            case "otpVerify":
                String phoneNumber = params.optString("phone");
                String challenge = params.optString("challenge");
                String otpCode = params.optString("code");
                RequestCallback verifyCallback = new RequestCallback(bridge, requestId, 7);
                try {
                    // Sends phone, challenge and code in one body. A local failure is reported as
                    // otp_invalid through mode 7.
                    Entitlements.enqueue("/v1/account/otp/verify", new JSONObject().put("phone", phoneNumber).put("challenge", challenge).put("code", otpCode), verifyCallback);
                } catch (Exception e) {
                    verifyCallback.onResult("otp_invalid", null);
                }
                return;
            case "recoveryStart":
                String recoveryKey = params.optString("recovery_key");
                RequestCallback recoveryCallback = new RequestCallback(bridge, requestId, 4);
                try {
                    // A local failure becomes recovery_invalid, the same code accountEnsure uses.
                    Entitlements.enqueue("/v1/account/recovery", new JSONObject().put("recovery_key", recoveryKey), recoveryCallback);
                } catch (Exception e) {
                    recoveryCallback.onResult("recovery_invalid", null);
                }
                return;
            case "accountRestore":
                // Restore and logout send no body. Their callbacks, modes 0 and 1, only forward
                // the result or error.
                Entitlements.enqueue("/v1/account/restore", null, new RequestCallback(bridge, requestId, 0));
                return;
            case "accountLogout":
                Entitlements.enqueue("/v1/account/logout", null, new RequestCallback(bridge, requestId, 1));
                return;
            case "accountEnsure":
                RequestCallback ensure = new RequestCallback(bridge, requestId, 3);
                // With a phone session already present, the stored account status is returned at
                // once with no server call. Otherwise the account is recovered using the recovery
                // key kept in Entitlements preferences.
                if (Entitlements.hasPhoneSession()) {
                    ensure.onResult("", Entitlements.getAccountStatus());
                } else {
                    String key = Entitlements.prefs().getString("recovery_key", "");
                    try {
                        Entitlements.enqueue("/v1/account/recovery", new JSONObject().put("recovery_key", key), ensure);
                    } catch (Exception e) {
                        ensure.onResult("recovery_invalid", null);
                    }
                }
                return;
            case "accountManage":
                // Shows the phone dialog unconditionally and then runs PurchaseFlow mode 2, which
                // queues an account restore.
                PurchaseHelper.showPhoneDialog(activity, new PurchaseFlow(bridge, 2));
                MainActivity.dispatchToWeb(activity, requestId, new JSONObject().put("started", true), null);
                return;
            // An unknown action gets no reply, but JsBridge only posts listed actions to this
            // mode.
            default:
                break;
            }
        } catch (Exception e) {
            // Catches JSON errors from building replies and any other failure, and reports them as
            // connection.
            MainActivity.dispatchToWeb(activity, requestId, null, "connection");
        }
    }
    /**
     * Serves content requests on the I/O executor through the activity's TrialBillingClient and
     * sends its returned JSON straight to the page.
     */
    private static void runContentAction(JsBridge bridge, String requestId, String action, JSONObject params) {
        final MainActivity activity = bridge.activity;
        try {
            TrialBillingClient current = activity.billing;
            // A missing client becomes an exception with no message, so it falls through to the
            // generic connection error.
            if (current == null) throw new IOException();
            MainActivity.dispatchToWeb(activity, requestId, current.request(action, params), null);
        } catch (Exception e) {
            String message = e.getMessage();
            // Only these known codes pass through to the page. Any other message, including null,
            // becomes connection, so raw exception text never reaches the page.
            List<String> allowedErrors = Arrays.asList("subscription_required", "request_conflict", "session_required", "rate_limited", "offline_missing");
            MainActivity.dispatchToWeb(activity, requestId, null, allowedErrors.contains(message) ? message : "connection");
        }
    }
}
