/*
 * Serves the web UI only from the virtual https host appassets.androidplatform.net. Request paths
 * under /poetbook/ map to cached remote icons, narration audio or bundled assets, and every other
 * request gets an empty 403. The client also cancels on every SSL error, blocks every navigation
 * the page asks for, and calls the activity's handleIntentExtras whenever a page finishes loading.
 */
package app.billing;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.fenrirel.poetbooks.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AssetWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs after every finished page load, reloads included.
     */
    @Override public void onPageFinished(WebView view, String url) { activity.handleIntentExtras(); }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Certificate errors always fail closed.
        handler.cancel();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = null;
        try {
            if (!"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost()) || uri.getPort() != -1) throw new IOException();
            path = uri.getPath();
            // Rejecting ".." and backslashes keeps the path inside /poetbook/ before it is used to
            // open a file.
            if (path == null || !path.startsWith("/poetbook/") || path.contains("..") || path.contains("\\")) throw new IOException();
            InputStream input;
            // Icons get the name after the prefix (/poetbook/remote-icons/a.png gives "a.png"),
            // audio gets the full path, and assets drop the leading slash (/poetbook/index.html
            // opens "poetbook/index.html").
            if (path.startsWith("/poetbook/remote-icons/")) input = ContentStore.openCachedIcon(path.substring("/poetbook/remote-icons/".length()));
            else if (path.startsWith("/poetbook/audio/")) input = activity.narrationLoader.openAudio(path);
            else input = activity.getAssets().open(path.substring(1));
            // Takes the text after the last dot; with no dot, lastIndexOf gives -1, so the whole
            // path is used, matches no case and is served as octet-stream.
            String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String mime;
            switch (extension) {
                case "html": mime = "text/html"; break;
                case "js": mime = "application/javascript"; break;
                case "json": mime = "application/json"; break;
                case "css": mime = "text/css"; break;
                case "png": mime = "image/png"; break;
                case "webp": mime = "image/webp"; break;
                case "svg": mime = "image/svg+xml"; break;
                case "mp3": mime = "audio/mpeg"; break;
                case "ogg": mime = "audio/ogg"; break;
                case "wav": mime = "audio/wav"; break;
                case "ttf": mime = "font/ttf"; break;
                default: mime = "application/octet-stream"; break;
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' blob: data:; font-src 'self'; media-src 'self' blob:; connect-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
            // Audio types are sent without a charset and all other types as UTF-8; the headers
            // forbid caching and MIME sniffing and apply a same-origin content policy.
            return new WebResourceResponse(mime, mime.startsWith("audio/") ? null : "UTF-8", 200, "OK", headers, input);
        } catch (Exception _ignored) {
            // Any failure, including an asset that doesn't exist, becomes this empty 403 and never
            // a 404.
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Returning true cancels every navigation, so the page can never leave the current document
     * this way.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
}
