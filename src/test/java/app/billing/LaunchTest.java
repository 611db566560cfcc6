/*
 * Checks the activity's startup wiring under Robolectric. The WebView loads the book page from the
 * app-assets host, and asset interception serves only a few paths, each with its content type;
 * every other path gets an empty 403. The bridge rejects unknown actions and bad JSON. Back
 * presses are sent to the page as a script whose answer decides whether the activity finishes. The
 * file chooser opens an audio picker and hands its result to the WebView callback, and haptic
 * kinds map to vibration patterns.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.DeviceStart;
import standin.PageShadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppHarness {
    @Test
    public void launchLoadsTheBookPageAndTheBridgeRefusesMalformedRequests() throws Exception {
        // The page is loaded from the app-assets host under /poetbook/, which is the prefix every
        // fetch in the next test uses.
        assertEquals("https://appassets.androidplatform.net/poetbook/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        // An unknown action name and a body that is not JSON both yield the same invalid_request
        // code.
        assertEquals("invalid_request", errorOf("noSuchAction", "{}"));
        assertEquals("invalid_request", errorOf("state", "{not json"));
        // The page script count is taken before the two haptic requests, so any reply script they
        // caused would raise it.
        int before = PageShadow.scripts.size();
        // Neither of these two request ids gets an answer: after idling, the script count is
        // unchanged, so they are dropped rather than answered with an error.
        DeviceStart.bridge(activity).request("x1", "haptic", "{}");
        DeviceStart.bridge(activity).request("h1234567890", "haptic", "{}");
        DeviceStart.idle();
        assertEquals(before, PageShadow.scripts.size());
    }

    @Test
    public void pageScriptAndFontAreServedWithTheirTypesAndOthersGetAnEmpty403() throws Exception {
        WebResourceResponse page = DeviceStart.fetch(activity, "/poetbook/index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // The page response limits scripts to 'self', and the HTML loads app.js as a separate file
        // rather than inline, which that policy allows.
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<script src=\"app.js\">"));
        assertEquals("application/javascript", DeviceStart.fetch(activity, "/poetbook/app.js").getMimeType());
        assertEquals("font/ttf", DeviceStart.fetch(activity, "/poetbook/assets/Pen-Maryam-Hafez.ttf").getMimeType());
        // Three refusals are checked: a path outside /poetbook/, a path that climbs out with "..",
        // and a file that does not exist. Each gets 403 with an empty body, never 404.
        for (String path : new String[]{"/other/index.html", "/poetbook/../billing/trial-config.json", "/poetbook/missing.html"}) {
            WebResourceResponse refused = DeviceStart.fetch(activity, path);
            assertEquals(path, 403, refused.getStatusCode());
            assertEquals(0, refused.getData().readAllBytes().length);
        }
    }

    @Test
    public void backFinishesUnlessThePageAnswersTrue() {
        // Back is not handled at once; the activity asks the page through this script and waits
        // for the callback's string value.
        activity.onBackPressed();
        assertEquals("window.HafezApp?window.HafezApp.back():false", lastScript());
        // The page answering "true" keeps the activity open, while "false", which the script also
        // returns when the hook is absent, finishes it.
        PageShadow.lastCallback.onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        PageShadow.lastCallback.onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserOpensTheAudioPickerAndHandsBackThePickOrNothing() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> first = picked::set;
        // Returning true tells the WebView the chooser is handled; the callback fires later, from
        // onActivityResult with request code 4817.
        assertTrue(chrome.onShowFileChooser(activity.webView, first, null));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4817, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("audio/*", request.intent.getType());
        Uri file = Uri.parse("content://media/audio/7");
        // A RESULT_OK result carrying a data URI gives the callback a one-element array holding
        // that URI.
        activity.onActivityResult(4817, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get());

        // The value is seeded with an empty array, so reading null afterwards proves the callback
        // ran with null on cancel.
        AtomicReference<Uri[]> cancelled = new AtomicReference<>(new Uri[0]);
        chrome.onShowFileChooser(activity.webView, cancelled::set, null);
        activity.onActivityResult(4817, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.get());

        assertEquals("denied", DeviceStart.askMicrophone(activity));
    }

    @Test
    public void hapticPlaysHoldAndDoneAndNothingForOtherKinds() throws Exception {
        Vibrator vibrator = activity.vibrator;
        // The haptic reply is an empty object; the "hold" kind plays a 33-entry pattern.
        assertEquals(0, call("haptic", "{\"kind\":\"hold\"}").length());
        assertEquals(33, shadowOf(vibrator).getPattern().length);
        call("haptic", "{\"kind\":\"done\"}");
        // Vibrator patterns alternate off and on times. So "done" starts at once (0), buzzes 32
        // ms, pauses 70 ms and buzzes 45 ms.
        assertArrayEquals(new long[]{0, 32, 70, 45}, shadowOf(vibrator).getPattern());
        // An unknown kind still gets an empty reply, but it cancels any vibration and plays
        // nothing.
        assertEquals(0, call("haptic", "{\"kind\":\"buzz\"}").length());
        assertTrue(shadowOf(vibrator).isCancelled());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
