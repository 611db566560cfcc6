/*
 * Keeps the WebView from algorithmically darkening page content under a dark theme.
 */
package app.billing;

import android.webkit.WebSettings;

public abstract class WebSettingsHelper {
    public static void disableAlgorithmicDarkening(WebSettings settings) {
        settings.setAlgorithmicDarkeningAllowed(false);
    }
}
