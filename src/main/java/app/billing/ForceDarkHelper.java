package app.billing;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ir.fenrirel.poetbooks.AudioDownloadService;

/**
 * Static helpers that disable force dark and start the audio download service in the foreground.
 */
public abstract class ForceDarkHelper {
    /**
     * setForceDarkAllowed and the typed startForeground need API 29.
     */
    public static void disableForceDarkView(View view) {
        view.setForceDarkAllowed(false);
    }

    public static void disableForceDarkSettings(WebSettings settings) {
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }

    public static void disableForceDarkWebView(WebView webView) {
        webView.setForceDarkAllowed(false);
    }

    public static void disableForceDarkLayout(FrameLayout frameLayout) {
        frameLayout.setForceDarkAllowed(false);
    }

    /**
     * The fixed NOTIFICATION_ID means repeated calls update one notification. The data-sync type must also
     * be declared for the service in the manifest.
     */
    public static void startForegroundNotification(AudioDownloadService service, Notification notification) {
        service.startForeground(AudioDownloadService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
