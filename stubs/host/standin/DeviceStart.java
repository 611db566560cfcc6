/*
 * The start: stands in for the device and for the book page, which can't run here. It starts the
 * server stand-in, launches MainActivity under Robolectric as a device would (a device id, a
 * validated network, the store apps installed), then reads one command a line from standard input:
 *   ACTION {json}        the page's HafezNative.request with a fresh id; waits for the reply
 *   :dialog              the dialog on screen: title, message, fields and buttons
 *   :type TEXT           types into the dialog's field
 *   :press positive|negative|neutral|TEXT   presses a dialog button, by its role or its text
 *   :cancel              cancels the dialog, as back or a tap outside does
 *   :allow               the person allows the permissions the app asked for last
 *   :result CODE [extras json]   an activity result for the app's last request for one
 *   :store [myket]       the store's purchase screen answers (request 16204)
 *   :back true|false     back press, with the page's answer
 *   :offline / :online   takes the network away or gives it back
 *   :intent {extras}     a new intent with those extras
 *   :focus               window focus
 *   :job                 runs the message job once
 *   :notifications       lists the posted notifications
 *   :fetch PATH          fetches a path through the WebViewClient the activity set
 *   :choose              the page's file input; the picker's answer comes with :result
 *   :permission          the page asks for the microphone; prints whether the app granted it
 * Every script the activity evaluates in the page is printed as "page> ...".
 */
package standin;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.app.Service;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.billing.JsBridge;

import ir.fenrirel.poetbooks.MainActivity;
import ir.fenrirel.poetbooks.NevaMessageJob;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceStart {
    private static final AtomicInteger ids = new AtomicInteger();

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(DeviceStart.class).wasSuccessful() ? 0 : 1);
    }

    /** Launches the app as a device does, with the server stand-in running. */
    public static ActivityController<MainActivity> launch() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Each launch is a new device to the server stand-in, which keeps its state for the process.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new java.util.Random().nextLong()));
        services.clear();
        setOnline(true);
        StoreStandIn.install();
        PageShadow.scripts.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private static volatile boolean online;

    public static void setOnline(boolean online) {
        DeviceStart.online = online;
        applyNetwork(RuntimeEnvironment.getApplication());
        for (ServiceController<? extends Service> service : services.values()) applyNetwork(service.get());
    }

    /** Each context's ConnectivityManager sees the device's one network. */
    private static void applyNetwork(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper's due work, and the services the app started, as the device would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Binding to another app's service is not a start of this app's service.
            if (started.getComponent() == null || !started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) continue;
            try {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started);
                    applyNetwork(service.get());
                    service.create();
                    services.put(name, service);
                }
                service.withIntent(started).startCommand(0, 1);
            } catch (ClassNotFoundException unknown) {
                System.out.println("no such service: " + started);
            }
        }
    }

    /** The services running in this process, by class name. */
    public static final Map<String, ServiceController<? extends Service>> services = new java.util.concurrent.ConcurrentHashMap<>();

    /** Sends a request as the page does and waits up to the timeout for its reply; returns the reply script or null. */
    public static String request(MainActivity activity, String action, String params, long timeoutMillis) throws Exception {
        String id = "h" + ids.incrementAndGet();
        bridge(activity).request(id, action, params);
        return awaitScript("window.HafezData.reply(" + JSONObject.quote(id) + ",", timeoutMillis);
    }

    /** The bridge MainActivity registered on its WebView as HafezNative. */
    public static JsBridge bridge(MainActivity activity) {
        return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("HafezNative");
    }

    /** Idles the main looper until a page script starts with the prefix, or the time is up. */
    public static String awaitScript(String prefix, long timeoutMillis) throws Exception {
        String[] found = new String[1];
        await(() -> {
            for (String script : PageShadow.scripts) if (script.startsWith(prefix)) found[0] = script;
            return found[0] != null;
        }, timeoutMillis);
        return found[0];
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Idles the main looper while the other threads work, until the condition holds or the time is up. */
    public static boolean await(Condition condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.holds()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            out.append("  field: ").append(((EditText) view).getText()).append(" (hint: ").append(((EditText) view).getHint()).append(")\n");
        } else if (view instanceof Button) {
            out.append("  button: ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) describe(((ViewGroup) view).getChildAt(index), out);
        }
    }

    /** The first view in the tree, depth first, that the test accepts. */
    public static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static EditText field(View view) {
        return (EditText) find(view, each -> each instanceof EditText);
    }

    public static Button button(View view, String text) {
        return (Button) find(view, each -> each instanceof Button && ((Button) each).getText().toString().equals(text));
    }

    /** Puts a JSON object's values into the intent: numbers and flags as such, "uri" as its data. */
    private static Intent withExtras(Intent intent, String json) throws Exception {
        JSONObject extras = new JSONObject(json.isEmpty() ? "{}" : json);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else if (key.equals("uri")) intent.setData(Uri.parse(value.toString()));
            else intent.putExtra(key, value.toString());
        }
        return intent;
    }

    public static WebResourceResponse fetch(MainActivity activity, String path) {
        Uri url = Uri.parse("https://appassets.androidplatform.net" + path);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request);
    }

    /** The page asks for the microphone through the activity's WebChromeClient; returns the app's answer. */
    public static String askMicrophone(MainActivity activity) {
        String[] answer = {"not answered"};
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "granted " + Arrays.toString(resources); }
            @Override public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        System.out.println("started: " + activity.webView.getUrl() + " (type ACTION {json} or a :command)");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int printed = 0;
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            try {
                switch (words[0]) {
                    case ":dialog": {
                        Dialog dialog = dialog();
                        StringBuilder out = new StringBuilder(dialog == null ? "no dialog\n" : "dialog:\n");
                        if (dialog != null) describe(dialog.getWindow().getDecorView(), out);
                        System.out.print(out);
                        break;
                    }
                    case ":type": {
                        Dialog dialog = dialog();
                        EditText field = dialog == null ? null : field(dialog.getWindow().getDecorView());
                        if (field == null) System.out.println("no field");
                        else field.setText(rest);
                        break;
                    }
                    case ":press": {
                        int which = rest.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                                : rest.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE;
                        Dialog dialog = dialog();
                        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
                        if (dialog != null && !rest.matches("positive|negative|neutral")) button = button(dialog.getWindow().getDecorView(), rest);
                        if (button == null) System.out.println("no such button");
                        else button.performClick();
                        break;
                    }
                    case ":allow": {
                        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                        if (asked == null) System.out.println("nothing asked");
                        else shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                        break;
                    }
                    case ":cancel": {
                        Dialog dialog = dialog();
                        if (dialog == null) System.out.println("no dialog");
                        else dialog.cancel();
                        break;
                    }
                    case ":result": {
                        String[] parts = rest.split(" ", 2);
                        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                        ShadowActivity.IntentSenderRequest sender = shadowOf(activity).getLastIntentSenderRequest();
                        if (started == null && sender == null) {
                            System.out.println("nothing asked for a result");
                            break;
                        }
                        Intent data = withExtras(new Intent(), parts.length > 1 ? parts[1] : "");
                        activity.onActivityResult(started != null ? started.requestCode : sender.requestCode, Integer.parseInt(parts[0]), data);
                        break;
                    }
                    case ":store":
                        activity.onActivityResult(16204, StoreStandIn.screenResultCode(),
                                new StoreStandIn("myket".equals(rest)).screenResult(activity.getPackageName()));
                        break;
                    case ":back":
                        activity.onBackPressed();
                        idle();
                        if (PageShadow.lastCallback != null) PageShadow.lastCallback.onReceiveValue(rest.isEmpty() ? "false" : rest);
                        System.out.println("finishing: " + activity.isFinishing());
                        break;
                    case ":offline":
                    case ":online":
                        setOnline(words[0].equals(":online"));
                        break;
                    case ":intent":
                        controller.newIntent(withExtras(new Intent(activity, MainActivity.class), rest));
                        break;
                    case ":focus":
                        controller.windowFocusChanged(true);
                        break;
                    case ":job": {
                        NevaMessageJob job = Robolectric.buildService(NevaMessageJob.class).create().get();
                        job.onStartJob(null);
                        await(() -> shadowOf(job).getIsJobFinished(), 15000);
                        System.out.println("job finished: " + shadowOf(job).getIsJobFinished() + ", reschedule: " + shadowOf(job).getIsRescheduleNeeded());
                        break;
                    }
                    case ":notifications": {
                        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        for (Notification notification : shadowOf(manager).getAllNotifications()) {
                            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                        }
                        break;
                    }
                    case ":fetch": {
                        WebResourceResponse response = fetch(activity, rest);
                        System.out.println("status " + response.getStatusCode() + ", " + response.getMimeType() + ", "
                                + response.getData().readAllBytes().length + " bytes");
                        break;
                    }
                    case ":choose":
                        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView,
                                picked -> System.out.println("page file: " + Arrays.toString(picked)), null);
                        break;
                    case ":permission":
                        System.out.println("microphone: " + askMicrophone(activity));
                        break;
                    default:
                        if (request(activity, words[0], rest.isEmpty() ? "{}" : rest, 8000) == null) System.out.println("no reply yet");
                }
            } catch (Exception error) {
                System.out.println("error: " + error);
            }
            // Lets what the command set going settle, as a person's pause between taps does.
            for (int pause = 0; pause < 40; pause++) {
                Thread.sleep(25);
                idle();
            }
            for (; printed < PageShadow.scripts.size(); printed++) System.out.println("page> " + PageShadow.scripts.get(printed));
        }
        controller.pause().stop().destroy();
    }
}
