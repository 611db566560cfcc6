/*
 * Tests remote messages reaching the user: the appContent action, notifications posted once
 * POST_NOTIFICATIONS is granted, and seen marks kept in the notification_seen preference set. It
 * also covers the NevaMessageJob background fetch and its reschedule flag, the update dialog that
 * is checked on window focus, and notification taps passed to the page as scripts. Tests share
 * state through the ContentStore, UpdateChecker and Entitlements statics, which they read or
 * change directly. Most tests call allowNotifications first so that later posts are recorded.
 */
package app.billing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ir.fenrirel.poetbooks.MainActivity;
import ir.fenrirel.poetbooks.NevaMessageJob;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.DeviceStart;
import standin.PageShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppHarness {
    /**
     * Lists every notification posted through the system NotificationManager, as the Robolectric
     * shadow records them.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * messageNotifications replies with an empty object and asks for POST_NOTIFICATIONS; the same
     * requested array is then granted, so later posts go through.
     */
    private void allowNotifications() throws Exception {
        assertEquals(0, call("messageNotifications", "{}").length());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        shadowOf(activity.getApplication()).grantPermissions(asked);
    }

    @Test
    public void appContentServesIconsFromTheCacheAndNotifiesANoticeOnce() throws Exception {
        allowNotifications();
        JSONObject reply = call("appContent", "{}");
        String icon = reply.getJSONObject("content").getJSONObject("icons").getString("book");
        // Remote icons are rewritten to cache paths named by 32 hex characters plus .png, and the
        // asset handler serves them as image/png under /poetbook/.
        assertTrue(icon, icon.matches("remote-icons/[a-f0-9]{32}\\.png"));
        assertEquals("image/png", DeviceStart.fetch(activity, "/poetbook/" + icon).getMimeType());
        // server_time is in seconds and must be within a minute of the device clock.
        assertTrue(Math.abs(reply.getLong("server_time") - System.currentTimeMillis() / 1000) < 60);
        // With permission granted, the single notice turns into exactly one notification.
        assertEquals(1, notifications().size());
        assertEquals("پیام نمونه", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        String notice = reply.getJSONObject("content").getJSONArray("notices").getJSONObject(0).getString("id");
        assertEquals(0, call("noticeSeen", "{\"id\":\"" + notice + "\"}").length());
        // A malformed id is ignored, so the seen list afterwards holds only the valid notice id.
        call("noticeSeen", "{\"id\":\"not-hex\"}");
        assertEquals("[\"" + notice + "\"]", call("appContent", "{}").getJSONArray("seen").toString());
        // Fetching content again does not post the seen notice a second time.
        assertEquals(1, notifications().size());
    }

    @Test
    public void supportNeedsAPhoneAndItsReplyIsNotifiedAndMarkedRead() throws Exception {
        allowNotifications();
        // Without a phone session, support sync fails with login_required; contactStart with a
        // phone number provides that session.
        assertEquals("login_required", errorOf("supportSync", "{}"));
        call("contactStart", "{\"phone\":\"09121234567\"}");
        JSONObject thread = call("supportSend", "{\"text\":\"پرداخت کردم\"}");
        // After one send, the thread holds two messages, and a sync right afterwards returns a
        // thread of the same serialised length.
        assertEquals(2, thread.getJSONArray("messages").length());
        assertEquals(thread.toString().length(), call("supportSync", "{}").toString().length());
        // The support reply is notified under its own title after an appContent fetch.
        call("appContent", "{}");
        boolean notified = false;
        for (Notification each : notifications()) notified |= "پاسخ پشتیبانی سعدی".equals(each.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notified);
        // A read mark is stored as "support:" plus the id, and a negative id is not recorded.
        call("supportRead", "{\"id\":7}");
        call("supportRead", "{\"id\":-1}");
        assertTrue(ContentStore.getPrefs().getStringSet("notification_seen", null).contains("support:7"));
        assertFalse(ContentStore.getPrefs().getStringSet("notification_seen", null).contains("support:-1"));
    }

    @Test
    public void theMessageJobFetchesContentAndIsRescheduledOnFailure() throws Exception {
        // The job is built as a real service and started with no JobParameters. onStartJob
        // returning true means the work goes on elsewhere, so the test waits up to 10 s for
        // jobFinished.
        NevaMessageJob job = Robolectric.buildService(NevaMessageJob.class).create().get();
        assertTrue(job.onStartJob(null));
        assertTrue(DeviceStart.await(() -> shadowOf(job).getIsJobFinished(), 10000));
        // A successful fetch finishes without asking for a reschedule and stores content that has
        // a releases section.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(ContentStore.getContent().has("releases"));
        // With the trial endpoint pointed at a port nothing listens on, the next job's fetch
        // fails, and that job finishes asking to be rescheduled.
        Entitlements.trialConfig.put("endpoint", "https://localhost:1");
        NevaMessageJob failing = Robolectric.buildService(NevaMessageJob.class).create().get();
        failing.onStartJob(null);
        assertTrue(DeviceStart.await(() -> shadowOf(failing).getIsJobFinished(), 10000));
        assertTrue(shadowOf(failing).getIsRescheduleNeeded());
    }

    @Test
    public void aNewerReleaseShowsTheUpdateDialogAndLaterSnoozesIt() throws Exception {
        // Content with a newer release is loaded first; the update dialog is only checked when the
        // window gains focus.
        call("appContent", "{}");
        controller.windowFocusChanged(true);
        AlertDialog dialog = UpdateChecker.updateDialog;
        assertTrue(dialog.isShowing());
        // A second focus while the dialog is showing keeps the same dialog instead of stacking
        // another.
        controller.windowFocusChanged(true);
        assertSame(dialog, UpdateChecker.updateDialog);
        // The negative button snoozes the update, so the dialog stays hidden after focus is lost
        // and regained.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        DeviceStart.idle();
        assertFalse(dialog.isShowing());
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        assertFalse(UpdateChecker.updateDialog.isShowing());
        // Once the web release is marked required, the next focus shows a dialog that back cannot
        // dismiss.
        ContentStore.content.getJSONObject("releases").getJSONObject("web").put("required", true);
        controller.windowFocusChanged(true);
        AlertDialog required = UpdateChecker.updateDialog;
        assertTrue(required.isShowing());
        required.onBackPressed();
        assertTrue(required.isShowing());
        // The positive button opens the release download URL, and 300 ms later the required dialog
        // is shown again; declining it finishes the activity.
        required.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DeviceStart.idle();
        assertEquals("https://updates.example/downloads/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        AlertDialog again = UpdateChecker.updateDialog;
        assertTrue(again.isShowing());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        DeviceStart.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationTapsReachThePageOnce() {
        int before = PageShadow.scripts.size();
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("neva_notice", "0123456789abcdef0123456789abcdef"));
        // Each tap intent yields one script: a notice id goes to HafezRemote.notice, and the
        // support flag opens HafezSupport.
        assertEquals("window.HafezRemote&&window.HafezRemote.notice(\"0123456789abcdef0123456789abcdef\")", lastScript());
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("neva_support", true));
        assertEquals("window.HafezSupport&&window.HafezSupport.open()", lastScript());
        // Finishing the page load replays neither tap: the count grows by exactly two, and the
        // notice extra has been removed from the activity's intent.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://appassets.androidplatform.net/poetbook/index.html");
        assertEquals(before + 2, PageShadow.scripts.size());
        assertNull(activity.getIntent().getStringExtra("neva_notice"));
    }
}
