/*
 * Drives the account actions of the page bridge through the harness's call and errorOf helpers,
 * checking the replies, the values left in Entitlements preferences and the phone dialog
 * PurchaseHelper opens. The tests cover phone registration, one-time codes, logout with recovery,
 * forwarding of the status grant, and the support-login and account-manage dialogs, driven by
 * button clicks. Each test starts from the freshly launched app the harness gives it, so any
 * phone, hint or recovery key it checks was set up earlier in the same test.
 */
package app.billing;

import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import standin.DeviceStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppHarness {
    /**
     * Walks the dialog's whole view tree with DeviceStart.describe, so assertions can look for a
     * message without depending on the dialog's layout.
     */
    private static String text(AlertDialog dialog) {
        StringBuilder out = new StringBuilder();
        DeviceStart.describe(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    @Test
    public void contactStartRegistersThePhoneAndABadNumberIsRefused() throws Exception {
        // The spaced number is accepted, and the hint below keeps the first four and last three
        // digits of 09121234567.
        JSONObject session = call("contactStart", "{\"phone\":\"0912 123 4567\"}");
        assertEquals("phone_session", session.getString("kind"));
        assertEquals(session.getString("recovery_key"), Entitlements.prefs().getString("recovery_key", ""));
        JSONObject info = call("accountInfo", "{}");
        assertTrue(info.getBoolean("logged_in"));
        assertEquals("0912***567", info.getString("phone_hint"));
        // A five-digit number is refused with invalid_phone instead of being registered.
        assertEquals("invalid_phone", errorOf("contactStart", "{\"phone\":\"12345\"}"));
    }

    @Test
    public void otpVerifyWithTheSentCodeLogsInAndAWrongCodeIsRefused() throws Exception {
        String challenge = call("otpStart", "{\"phone\":\"09121234567\"}").getString("challenge");
        String verify = "{\"phone\":\"09121234567\",\"challenge\":\"" + challenge + "\",\"code\":\"%s\"}";
        // The server records the code it last issued, so the test can type the real code.
        String code = server.lastOtpCode;
        // The wrong code is picked to differ from the real one: 111111 when the issued code is
        // 000000, otherwise 000000, so the refusal can never be a lucky match.
        assertEquals("otp_invalid", errorOf("otpVerify", String.format(verify, code.equals("000000") ? "111111" : "000000")));
        assertEquals("phone_session", call("otpVerify", String.format(verify, code)).getString("kind"));
        assertTrue(Entitlements.hasPhoneHint());
    }

    @Test
    public void recoveryLogsInAgainAfterLogoutAndEnsureAnswersAtOnceWhileLoggedIn() throws Exception {
        call("contactStart", "{\"phone\":\"09121234567\"}");
        // While logged in, accountEnsure replies with the stored hint.
        assertEquals("0912***567", call("accountEnsure", "{}").getString("phone_hint"));
        assertEquals("phone_logout", call("accountLogout", "{}").getString("kind"));
        assertFalse(call("accountInfo", "{}").getBoolean("logged_in"));
        // Logout clears the phone hint but leaves recovery_key in place, which is why the next
        // line can still read it.
        assertEquals("", Entitlements.prefs().getString("phone_hint", ""));
        String key = Entitlements.prefs().getString("recovery_key", "");
        // A well-formed but unknown key of 43 characters is refused with recovery_invalid.
        assertEquals("recovery_invalid", errorOf("recoveryStart", "{\"recovery_key\":\"" + "A".repeat(43) + "\"}"));
        assertEquals("phone_session", call("recoveryStart", "{\"recovery_key\":\"" + key + "\"}").getString("kind"));
        call("accountLogout", "{}");
        // After a second logout, accountEnsure logs the user in again on its own and replies with
        // a phone session.
        assertEquals("phone_session", call("accountEnsure", "{}").getString("kind"));
        assertTrue(call("accountInfo", "{}").getBoolean("logged_in"));
    }

    @Test
    public void accountRestoreForwardsTheStatusGrant() throws Exception {
        JSONObject grant = call("accountRestore", "{}");
        assertEquals("trial", grant.getString("kind"));
        // Without a login the reply is the trial grant, whose start and expiry are equal.
        assertEquals(grant.getLong("started_at"), grant.getLong("expires_at"));
    }

    @Test
    public void supportLoginDialogKeepsABadNumberAndRegistersAGoodOne() throws Exception {
        DeviceStart.bridge(activity).request("h900", "supportLogin", "{}");
        // Runs the queued main-thread work so that PurchaseHelper.phoneDialog exists before it is
        // read.
        DeviceStart.idle();
        AlertDialog dialog = PurchaseHelper.phoneDialog;
        EditText field = DeviceStart.field(dialog.getWindow().getDecorView());
        field.setText("12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The bad number must get no reply for h900 within 1.5 s; the dialog stays open and shows
        // the invalid_phone message.
        assertNull(DeviceStart.awaitScript("window.HafezData.reply(\"h900\"", 1500));
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog).contains(PurchaseHelper.errorMessage("invalid_phone")));
        field.setText("09351112233");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid number answers h900 with a logged-in account and closes the dialog.
        String reply = DeviceStart.awaitScript("window.HafezData.reply(\"h900\"", 10000);
        assertTrue(reply, reply.contains("\"logged_in\":true"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dismissingThePhoneDialogAnswersLoginCancelled() throws Exception {
        DeviceStart.bridge(activity).request("h901", "supportLogin", "{}");
        DeviceStart.idle();
        PurchaseHelper.phoneDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String reply = DeviceStart.awaitScript("window.HafezData.reply(\"h901\"", 5000);
        assertNotNull(reply);
        // The negative button answers the request with null data and login_cancelled as its error.
        assertTrue(reply, reply.endsWith("null,\"login_cancelled\")"));
    }

    @Test
    public void accountManageShowsThePhoneDialogAndThenRestoresTheAccount() throws Exception {
        call("contactStart", "{\"phone\":\"09121234567\"}");
        assertTrue(call("accountManage", "{}").getBoolean("started"));
        AlertDialog dialog = PurchaseHelper.phoneDialog;
        // With a phone already registered, the dialog opened by accountManage shows its hint.
        assertTrue(text(dialog).contains("0912***567"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming ends with the page being told about billing through onBilling({}).
        assertNotNull(DeviceStart.awaitScript("window.HafezApp&&window.HafezApp.onBilling({})", 10000));
    }
}
