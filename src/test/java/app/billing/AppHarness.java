/*
 * Gives every test a freshly launched app under Robolectric. Before each test it clears the static
 * state of Entitlements, ContentStore, UpdateChecker, PurchaseHelper and the download flags. It
 * then starts the local server and launches MainActivity, and it destroys the activity after the
 * test. call sends one page request and splits the reply script into data and error, and errorOf
 * turns that error into a return value.
 */
package app.billing;

import ir.fenrirel.poetbooks.AudioDownloadService;
import ir.fenrirel.poetbooks.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.DeviceStart;
import standin.PageShadow;
import standin.StandInServer;
import standin.StoreStandIn;

/** Launches the app as the start does, after resetting the process-wide state a new process would not have. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected StandInServer server;

    @Before
    public void launchApp() throws Exception {
        // Each of these fields is static, and a static keeps its value from one test to the next
        // inside one JVM, so each is set back here.
        Entitlements.appContext = null;
        Entitlements.trialConfig = null;
        Entitlements.grant = null;
        Entitlements.deviceHash = "";
        Entitlements.anchorElapsed = -1;
        Entitlements.checkedElapsed = -1;
        Entitlements.anchorBoot = -1;
        Entitlements.syncStarted = false;
        ContentStore.appContext = null;
        ContentStore.refreshing = false;
        ContentStore.content = new JSONObject();
        UpdateChecker.serverTime = 0;
        UpdateChecker.localStart = 0;
        UpdateChecker.updateDialog = null;
        UpdateChecker.requiredShown = false;
        PurchaseHelper.phoneDialog = null;
        PurchaseHelper.checkoutDialog = null;
        DownloadFlags.downloading.set(false);
        AudioDownloadService.running.set(false);
        StoreStandIn.paid = false;
        // The server is started before the launch, since the app reaches the server while it
        // starts, as EntitlementTest's wait for a grant shows.
        server = StandInServer.start();
        controller = DeviceStart.launch();
        activity = controller.get();
    }

    @After
    public void closeApp() {
        // Runs the activity through the rest of its lifecycle so that each test ends with it
        // destroyed.
        controller.pause().stop().destroy();
    }

    /** The page's request; returns the reply's data, or throws with its error code. */
    protected JSONObject call(String action, String params) throws Exception {
        // Waits up to 20 s; null means the page never got a reply.
        String script = DeviceStart.request(activity, action, params, 20000);
        if (script == null) throw new AssertionError("no reply to " + action);
        // A reply script has the form reply("id",DATA,ERROR). Cutting after the first comma and
        // before the last character leaves DATA,ERROR.
        String args = script.substring(script.indexOf(',') + 1, script.length() - 1);
        // The last comma is used because DATA may contain commas; for example
        // {"a":1,"b":2},"otp_invalid" splits into the object and "otp_invalid".
        int cut = args.lastIndexOf(',');
        String error = args.substring(cut + 1);
        // JSONTokener unquotes the error, so the BillingError message is the bare code, such as
        // otp_invalid.
        if (!error.equals("null")) throw new BillingError(new org.json.JSONTokener(error).nextValue().toString());
        return new JSONObject(args.substring(0, cut));
    }

    protected String errorOf(String action, String params) throws Exception {
        try {
            call(action, params);
            return null;
        } catch (BillingError error) {
            return error.getMessage();
        }
    }

    /**
     * Returns the most recent script the page received, or null when there is none.
     */
    protected static String lastScript() {
        return PageShadow.scripts.isEmpty() ? null : PageShadow.scripts.get(PageShadow.scripts.size() - 1);
    }

    protected static final class BillingError extends Exception {
        BillingError(String code) { super(code); }
    }
}
