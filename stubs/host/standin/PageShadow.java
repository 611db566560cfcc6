/*
 * Part of the device stand-in: the WebView's page can't run here, so this shadow keeps every
 * script the app evaluates in the page (and the last callback, which stands for the page's answer).
 */
package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    public static volatile ValueCallback<String> lastCallback;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        lastCallback = callback;
        super.evaluateJavascript(script, callback);
    }
}
